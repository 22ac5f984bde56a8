/*
 * Round-trips a fixed string of punctuation through Encryption set up with the password from
 * /unit-test.properties. It logs the length of three successive ciphertexts and asserts that the
 * last one decrypts back to the input.
 */
package unit.test;

import edu.nornedor.cit.idm.servers.Encryption;
import edu.nornedor.cit.idm.util.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class EncryptionTest {
	protected final Log l = LogFactory.getLog(getClass());

	@Test
	public void encryptDecrypt() {
		boolean bResult=false;
		String sAc = "*&^%$#>>><<<x!x";
		l.info(sAc + " length: " + sAc.length()); 
		Encryption enc = getInstance();
		String sEnc;
		try {
			sEnc = enc.encrypt(sAc);
			l.info(sEnc + " length: " + sEnc.length());
			// The same input is encrypted three times and each result is logged, which shows
			// whether ciphertexts repeat; only the third is decrypted.
			sEnc = enc.encrypt(sAc);
			l.info(sEnc + " length: " + sEnc.length());
			sEnc = enc.encrypt(sAc);
			l.info(sEnc + " length: " + sEnc.length());
			String sDec = enc.decrypt(sEnc);
			l.info(sDec);
			if (sAc.equals(sDec)) {
				bResult=true;
			}	
		} catch(Exception e) {
			l.error(e);
		}
		Assert.assertTrue(bResult);	
	}

	public Encryption getInstance() {

              Config c = new Config("/unit-test.properties");
              String sEncPwd = c.getEncryptionPwd();
              Encryption enc = new Encryption();
              enc.setEncryptionPwd(sEncPwd);
              return enc;
	}

}
