// Stands in for the Java Telnet Application's de.mud.telnet.TelnetWrapper (no registry serves it),
// with the members servers/Cname calls, handing on to commons-net's TelnetClient. As in JTA, reads
// take what has arrived, in chunks, and waitfor keeps reading chunks until the text contains the
// match.
package de.mud.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetWrapper {
    private final TelnetClient client = new TelnetClient();

    public void connect(String host, int port) throws IOException {
        client.setReaderThread(false);
        client.connect(host, port);
    }

    /** Reads chunks until the text read contains match; returns all of it. */
    public String waitfor(String match) throws IOException {
        StringBuilder text = new StringBuilder();
        byte[] chunk = new byte[1024];
        while (text.indexOf(match) < 0) {
            int n = read(chunk);
            if (n < 0) {
                throw new IOException("connection closed before \"" + match + "\"; read: " + text);
            }
            text.append(new String(chunk, 0, n, StandardCharsets.ISO_8859_1));
        }
        return text.toString();
    }

    /** Sends the command and a line end; returns null (no prompt is set). */
    public String send(String cmd) throws IOException {
        client.getOutputStream().write((cmd + "\n").getBytes(StandardCharsets.ISO_8859_1));
        client.getOutputStream().flush();
        return null;
    }

    /** Waits for data, then reads what has arrived (up to b.length bytes); -1 at the end. */
    public int read(byte[] b) throws IOException {
        InputStream in = client.getInputStream();
        int n = 0;
        for (int c; n < b.length && (n == 0 || in.available() > 0) && (c = in.read()) >= 0; ) {
            b[n++] = (byte) c;
        }
        return n == 0 ? -1 : n;
    }

    public void disconnect() throws IOException {
        client.disconnect();
    }
}
