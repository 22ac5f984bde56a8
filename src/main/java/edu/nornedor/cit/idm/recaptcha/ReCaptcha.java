/*
 * Verifies a user's answer to a challenge by posting the private key, client address, challenge
 * and response as a URL-encoded form to verifyUrl and reading the plain-text reply. checkAnswer
 * builds the form and passes it to httpPost. httpPost sends it over a URLConnection and returns
 * the whole reply body as a string. checkAnswer then inspects the first line of that body,
 * returning normally on success and reporting failures as InvalidResponseException, including
 * encoding and network errors. verifyUrl and privateKey are read on every call, so they should be
 * set before checkAnswer is used.
 */
package edu.nornedor.cit.idm.recaptcha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to verify the user's response to the reCAPTCHA challenge
 *
 */
public class ReCaptcha {

    private String verifyUrl = "https://www.google.com/recaptcha/api/verify";

    private String privateKey = "";

	private final Log log = LogFactory.getLog(getClass());

    /**
     * Returns quietly only when the first reply line is exactly "true"; otherwise it throws, using
     * the second line as the message or a fixed marker when there is none. For example
     * "false\nbad-answer" splits into ["false", "bad-answer"] and throws with "bad-answer".
     */
    public void checkAnswer(String sRemoteAddr, String sChallenge, String sResponse) throws Exception {
        String postParameters = "";
        String sMsgPostReturn = "";
        // Nulls become empty strings because URLEncoder.encode throws on null.
        if (sRemoteAddr == null) sRemoteAddr = "";
        if (sChallenge == null) sChallenge = "";
        if (sResponse == null) sResponse = "";
        try {
            postParameters = "privatekey=" + URLEncoder.encode(privateKey, "UTF-8")
                + "&remoteip=" + URLEncoder.encode(sRemoteAddr, "UTF-8")
                + "&challenge=" + URLEncoder.encode(sChallenge, "UTF-8")
                + "&response=" + URLEncoder.encode(sResponse, "UTF-8");
            sMsgPostReturn = httpPost(verifyUrl,postParameters);

        } catch (UnsupportedEncodingException uee) {
            throw new InvalidResponseException(uee.getMessage());
		} catch (IOException ioe) {
            throw new InvalidResponseException(ioe.getMessage());
        }
        if (sMsgPostReturn != null) {
            // The pattern accepts both \n and \r\n endings, so a trailing \r never spoils the
            // comparison with "true". An empty body still splits into one empty element, which is
            // not "true" and so throws the missing-message marker.
            String[] responseLines = sMsgPostReturn.split("\r?\n");
            if (responseLines.length > 0) {
                boolean bValid = "true".equals(responseLines[0]);
                String sErrorMsg = null;
                if (!bValid) {
                    if (responseLines.length > 1) {
                        sErrorMsg = responseLines[1];
                    } else {
                        sErrorMsg = "recaptcha4j-missing-error-message";
                    }
                    throw new InvalidResponseException(sErrorMsg);
                }
            }
        }
    }

    private String httpPost(String sUrl, String sPostData) throws Exception {
        InputStream in = null;
        OutputStream out = null;
        URLConnection conn = null;
        try {
            URL url = new URL(sUrl);
            conn = url.openConnection();
            // Both limits are 10000 ms, so a stalled connect or read fails after ten seconds with
            // an IOException that checkAnswer wraps.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            // Output must be enabled before getOutputStream is called; sending a body makes the
            // HTTP request a POST.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            out = conn.getOutputStream();
            out.write(sPostData.getBytes());
            out.flush();
            in = conn.getInputStream();
            ByteArrayOutputStream btOut = new ByteArrayOutputStream();
            byte[] btBuf = new byte[1024];
            int rc;
            // read returns -1 at end of stream, which ends the loop; all bytes are collected
            // before conversion so multi-byte characters are never split across buffer boundaries.
            while ((rc = in.read(btBuf)) > 0) {
                btOut.write(btBuf, 0, rc);
            }

            out.close();
            in.close();
            return btOut.toString();
        } finally {
            // Closes the streams when an exception skips the normal close; errors from these
            // closes are ignored.
            try { if (out != null) out.close(); } catch (Exception e) {}
            try { if (in != null) in.close(); } catch (Exception e) {}
        }
    }

    public String getVerifyUrl() {
        return verifyUrl;
    }

    public void setVerifyUrl(String verifyUrl) {
        this.verifyUrl = verifyUrl;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

	public void dump() {
		log.info("verifyUrl: " + verifyUrl);
		// the key itself is a secret; only show whether it is set
		log.info("privateKey: " + (privateKey == null || privateKey.isEmpty() ? "(not set)" : "********"));
	}
}
