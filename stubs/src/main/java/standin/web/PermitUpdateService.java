// Stand-in for the permit-update (ARS) web service that util/PermitUpdateHandler calls:
// GET ?action=add|delete&group=<permit DN>&member=<account DN> with HTTP basic authentication as
// permitUpdate.arsuid / permitUpdate.arspwd. It adds or removes the member in Active Directory
// (the AD stand-in) and answers 200 OK, or the error status of what went wrong.
package standin.web;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;

public class PermitUpdateService implements HttpHandler {
	private final String user;
	private final String password;
	private final ActiveDirectoryLink ad;

	PermitUpdateService(Properties settings, ActiveDirectoryLink ad) {
		user = settings.getProperty("permitUpdate.arsuid");
		password = settings.getProperty("permitUpdate.arspwd");
		this.ad = ad;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String[] credentials = WebStandin.basicCredentials(ex);
		if (credentials == null || !credentials[0].equals(user) || !credentials[1].equals(password)) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ARS\"");
			WebStandin.reply(ex, 401, "text/plain", "authentication required");
			return;
		}
		Map<String, String> p = WebStandin.form(ex.getRequestURI().getRawQuery());
		String action = p.get("action");
		if (!("add".equals(action) || "delete".equals(action)) || p.get("group") == null || p.get("member") == null) {
			WebStandin.reply(ex, 400, "text/plain", "expected action=add|delete, group and member");
			return;
		}
		try {
			ad.changeMember(p.get("group"), action.equals("add") ? ModificationType.ADD : ModificationType.DELETE, p.get("member"));
			WebStandin.l.info("PermitUpdateService: " + action + " " + p.get("member") + " in " + p.get("group"));
			WebStandin.reply(ex, 200, "text/plain", "OK");
		} catch (LDAPException e) {
			ResultCode rc = e.getResultCode();
			int status = rc == ResultCode.NO_SUCH_OBJECT ? 404
					: rc == ResultCode.NO_SUCH_ATTRIBUTE || rc == ResultCode.ATTRIBUTE_OR_VALUE_EXISTS ? 409 : 500;
			WebStandin.reply(ex, status, "text/plain", e.getMessage());
		}
	}
}
