/*
 * Recoverable exception carrying only a message, which it passes to its parent.
 */
package edu.nornedor.cit.idm.util;

class NonceInvalidException extends RecoverableException {
	public NonceInvalidException(String message) {
        super(message);
    }
}
