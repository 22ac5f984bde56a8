// Stand-in for reCAPTCHA (v1) as recaptcha/ReCaptcha uses it, at recaptcha.verify_url: a GET hands
// out a new challenge (reply: the challenge id, then on the next line the word the "image" shows);
// the POST verify checks privatekey (recaptcha.privatekey), that the challenge was handed out and
// not used yet, and the response against its word, and answers "true" or "false" and the error
// code on the next line, as the v1 verify API does.
package standin.web;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class ReCaptchaVerify implements HttpHandler {
	private final String privateKey;
	/** challenge -> word */
	private final Map<String, String> challenges = new ConcurrentHashMap<String, String>();
	private final Random random = new Random();

	ReCaptchaVerify(Properties settings) {
		privateKey = settings.getProperty("recaptcha.privatekey");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (ex.getRequestMethod().equals("GET")) {
			String challenge = UUID.randomUUID().toString();
			StringBuilder word = new StringBuilder();
			while (word.length() < 6) {
				word.append((char) ('a' + random.nextInt(26)));
			}
			challenges.put(challenge, word.toString());
			WebStandin.reply(ex, 200, "text/plain", challenge + "\n" + word + "\n");
			return;
		}
		Map<String, String> p = WebStandin.form(WebStandin.body(ex));
		String word = p.containsKey("challenge") ? challenges.remove(p.get("challenge")) : null;
		String result = !privateKey.equals(p.get("privatekey")) ? "false\ninvalid-site-private-key"
				: word == null ? "false\ninvalid-request-cookie"
				: !word.equalsIgnoreCase(p.getOrDefault("response", "").trim()) ? "false\nincorrect-captcha-sol"
				: "true\nsuccess";
		WebStandin.reply(ex, 200, "text/plain", result);
	}
}
