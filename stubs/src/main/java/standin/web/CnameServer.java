// Stand-in for the mail CNAME admin server that servers/Cname talks to over telnet: greets with
// "OKEYDAY", takes one command line per connection and keeps the CNAMEs in memory:
//   ADDCNAME <cname>|<target>  -> "OK: ..." or "ERROR: Error 1 ..." (already there), "ERROR: Error 2 ..." (bad name)
//   DELCNAME <cname>           -> "OK: ..." or "ERROR: Error 3 ..." (no such CNAME)
//   QUERYCNAME <cname>         -> "<cname> is an alias for <target>" if there, then "END OF RESULTS"
package standin.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CnameServer {
	private static final String NAME = "[a-z0-9]([a-z0-9.-]*[a-z0-9])?";
	private final ServerSocket server;
	private final Map<String, String> cnames = new ConcurrentHashMap<String, String>();

	CnameServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> session(s)).start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "CnameServer");
		accept.setDaemon(true);
		accept.start();
	}

	private void session(Socket s) {
		try (Socket socket = s) {
			OutputStream out = socket.getOutputStream();
			out.write("OKEYDAY\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			String reply = line == null ? "" : command(line.trim());
			WebStandin.l.info("CnameServer: " + line + " -> " + reply.trim());
			out.write(reply.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			socket.shutdownOutput();
		} catch (IOException e) {
			WebStandin.l.warn("CnameServer: " + e);
		}
	}

	synchronized String command(String line) {
		String[] words = line.split("\\s+", 2);
		String arg = words.length > 1 ? words[1].toLowerCase() : "";
		switch (words[0].toUpperCase()) {
		case "ADDCNAME":
			String[] names = arg.split("\\|");
			if (names.length != 2 || !names[0].matches(NAME) || !names[1].matches(NAME)) {
				return "ERROR: Error 2 invalid names: " + arg + "\r\n";
			}
			if (cnames.containsKey(names[0])) {
				return "ERROR: Error 1 CNAME exists: " + names[0] + " -> " + cnames.get(names[0]) + "\r\n";
			}
			cnames.put(names[0], names[1]);
			return "OK: " + names[0] + " -> " + names[1] + " added\r\n";
		case "DELCNAME":
			return cnames.remove(arg) == null ? "ERROR: Error 3 no such CNAME: " + arg + "\r\n" : "OK: " + arg + " deleted\r\n";
		case "QUERYCNAME":
			return (cnames.containsKey(arg) ? arg + " is an alias for " + cnames.get(arg) + "\r\n" : "no records\r\n") + "END OF RESULTS\r\n";
		default:
			return "ERROR: Error 9 unknown command\r\n";
		}
	}

	int port() {
		return server.getLocalPort();
	}

	void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
