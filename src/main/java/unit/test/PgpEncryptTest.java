/*
 * Encrypts one fixed local file with a public key picked from a key ring by id. The test passes
 * only if PgpEncrypt throws no exception; the encrypted output is never inspected.
 */
package unit.test;

import edu.nornedor.cit.idm.util.PgpEncrypt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class PgpEncryptTest {

	private final Log l = LogFactory.getLog(this.getClass());
	
	@Test
	public void Encrypt() {
		
		long lKeyId = 6416804136580646518L;
		boolean bResult = false;
		String sFileToBeEncrypted = "/Volumes/safe_storage/pgp-mailbox/students-Summer_2012-2012.06.18-11.28.txt";
		String sPublicKeyRing = "/Volumes/safe_storage/pgp-mailbox/pubring.gpg";
		
		PgpEncrypt enc = new PgpEncrypt();
		try {
			enc.encryptYeFile(sFileToBeEncrypted, sPublicKeyRing, lKeyId);
			bResult = true;
		} catch (Exception e) {
			// Exceptions are logged, not rethrown, so a failure shows up only through the
			// assertTrue below.
			l.error(e);
		}

		Assert.assertTrue(bResult);
				
	}

}
