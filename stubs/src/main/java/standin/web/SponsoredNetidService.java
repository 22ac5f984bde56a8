// Stand-in for the sponsored-NetID application's "provisioned" web service that
// batch/NewSponsoredNetid posts to (HTTPS, formId, netId, key): checks the key
// (idm.sponsnetid.provisioned.ws.key), records the form's NetID, and answers "success=true", or
// "success=false" and the error when the key is wrong, a value is missing or the form already
// has another NetID.
package standin.web;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class SponsoredNetidService implements HttpHandler {
	private final String key;
	/** form id -> NetID */
	private final Map<String, String> forms = new ConcurrentHashMap<String, String>();

	SponsoredNetidService(Properties settings) {
		key = settings.getProperty("idm.sponsnetid.provisioned.ws.key");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = WebStandin.form(WebStandin.body(ex));
		String form = p.getOrDefault("formId", "");
		String netid = p.getOrDefault("netId", "");
		String error = !ex.getRequestMethod().equals("POST") || !key.equals(p.get("key")) ? "not authorized"
				: !form.matches("[0-9]+") || netid.isEmpty() ? "formId and netId are required" : null;
		String before = error == null ? forms.putIfAbsent(form, netid) : null;
		if (before != null && !before.equals(netid)) {
			error = "form " + form + " already has netid " + before;
		}
		WebStandin.l.info("SponsoredNetidService: form " + form + " netid " + netid + (error == null ? "" : ": " + error));
		WebStandin.reply(ex, 200, "text/plain", error == null ? "success=true" : "success=false&error=" + WebStandin.urlEncode(error));
	}
}
