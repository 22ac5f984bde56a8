// Stands in for the Java Telnet Application's de.mud.telnet.TelnetWrapper (no registry serves it),
// with the members servers/Cname calls, handing on to commons-net's TelnetClient.
package de.mud.telnet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetWrapper {
    private final TelnetClient client = new TelnetClient();

    public void connect(String host, int port) throws IOException {
        client.connect(host, port);
    }

    /** Reads until what was read ends with match; returns all of it. */
    public String waitfor(String match) throws IOException {
        StringBuilder text = new StringBuilder();
        while (!text.toString().endsWith(match)) {
            int b = client.getInputStream().read();
            if (b < 0) {
                throw new IOException("connection closed before \"" + match + "\"; read: " + text);
            }
            text.append((char) b);
        }
        return text.toString();
    }

    /** Sends the command and a line end; returns null (no prompt is set). */
    public String send(String cmd) throws IOException {
        client.getOutputStream().write((cmd + "\n").getBytes(StandardCharsets.ISO_8859_1));
        client.getOutputStream().flush();
        return null;
    }

    public int read(byte[] b) throws IOException {
        return client.getInputStream().read(b);
    }

    public void disconnect() throws IOException {
        client.disconnect();
    }
}
