/*
 * Checked exception that ReCaptcha throws when a response cannot be verified.
 */
package edu.nornedor.cit.idm.recaptcha;

public class InvalidResponseException extends Exception {

	private static final long serialVersionUID = 4816651398063522455L;

    public InvalidResponseException(String sMsg) {
        super(sMsg);
    }
}
