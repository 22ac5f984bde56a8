package edu.nornedor.cit.idm.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * A simple utility class that encrypts files. Provides an easy way to
 * encrypt files.
 */
public class PgpEncrypt {

	private final Log log = LogFactory.getLog(getClass());
	
	/**
	 * Adding a provider that is already installed has no effect, so constructing this class
	 * repeatedly is harmless. The "BC" provider is needed in encryptFile.
	 */
	public PgpEncrypt(){
		// register the BouncyCastle provider
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Encrypts a file to sFileToBeEncrypted + ".pgp" using the encryption key
	 * with the given id from a public key ring.
	 * 
	 * @param sFileToBeEncrypted path of the file to encrypt.
	 * @param sKeyRing path of the public key ring collection.
	 * @param lKeyIdToFindInRing id of the encryption key to use.
	 * @throws Exception
	 */
	public void encryptYeFile(String sFileToBeEncrypted, String sKeyRing, long lKeyIdToFindInRing) throws Exception {
		
		// The output is the input path plus ".pgp", for example "a.txt" becomes "a.txt.pgp". It is
		// created or truncated before the key lookup, so a missing key leaves an empty file.
		InputStream 	fisKeyRing	= new FileInputStream(sKeyRing);
		try {
		OutputStream 	fosEncryptedFile	= new FileOutputStream(sFileToBeEncrypted  + ".pgp");
		try {
		
		PGPPublicKey publicKey = null;
		
		publicKey = readPublicKey(fisKeyRing, lKeyIdToFindInRing);
		// true means an integrity-protection packet is written.
		encryptFile(fosEncryptedFile,sFileToBeEncrypted,publicKey,true);
		} finally {
			fosEncryptedFile.close();
		}
		} finally {
			fisKeyRing.close();
		}
	}
	
	
	private PGPPublicKey readPublicKey(InputStream fisKeyRing, long lKeyIdToFindInRing) throws IOException, PGPException{
		
		PGPPublicKey pubKey = null;
		
		// The decoder stream accepts both ASCII-armored and binary key rings.
		fisKeyRing = PGPUtil.getDecoderStream(fisKeyRing);
		PGPPublicKeyRingCollection pgpPub =	new PGPPublicKeyRingCollection(fisKeyRing);
		
		Iterator rIt = pgpPub.getKeyRings();
		while( rIt.hasNext()) {
			PGPPublicKeyRing kRing =(PGPPublicKeyRing)rIt.next();
			Iterator kIt = kRing.getPublicKeys();
			while( kIt.hasNext()) {
				pubKey = (PGPPublicKey)kIt.next();			
				// Only encryption-capable keys are compared. A signing-only key with the requested
				// ID is skipped.
				if( pubKey.isEncryptionKey()) {
					long lKeyId=pubKey.getKeyID();
	                if( lKeyId == lKeyIdToFindInRing)
	                {
	                    return pubKey;
	                }
				}
			}
		}
		// Reached when no ring holds an encryption key with that ID, including when the collection
		// is empty.
		throw new IllegalArgumentException( "Can't find encryption key in key ring.");
		
	}
	
		/**
		 * Encrypt
		 * 
		 * @param fosEncryptedFile
		 * @param sFileToBeEncrypted
		 * @param encKey
		 * @param bIntegrityCheck
		 * @throws PGPException
		 * @throws IOException
		 * @throws NoSuchProviderException
		 */
		private  void encryptFile( OutputStream fosEncryptedFile , String sFileToBeEncrypted, PGPPublicKey encKey,boolean bIntegrityCheck )
				throws PGPException, IOException, NoSuchProviderException {
			// construct an outputstream to compress the contents
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			// The whole file is compressed into memory first, so its size is bounded by the heap.
			PGPCompressedDataGenerator comData = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
			PGPUtil.writeFileToLiteralData(comData.open(bOut),
					PGPLiteralData.BINARY, new File(sFileToBeEncrypted));
			// Closing the compressor finishes the compressed packet. This must happen before
			// toByteArray, or the data is incomplete.
			comData.close();
			// construct an encryption
			PGPEncryptedDataGenerator cPk =	new PGPEncryptedDataGenerator(PGPEncryptedData.CAST5, bIntegrityCheck,
												new SecureRandom(), "BC");
			cPk.addMethod(encKey);
			// get the bytes of the compressed stream
			byte[] bytes = bOut.toByteArray();
			// get an output stream to write the encrypted bytes to.
			OutputStream cOut = cPk.open(fosEncryptedFile, bytes.length);
			// write out the encrypted file
			cOut.write(bytes);
			cOut.close();
			// The caller's output stream is closed here. This method owns closing it.
			fosEncryptedFile.close();
		}

}
