/*
 * Checked exception that carries only a message, for a text message that cannot be found.
 */
package edu.nornedor.cit.idm.servers;

public class TextMessageNotFoundException extends Exception {

	private static final long serialVersionUID = -3448719149394002921L;

	public TextMessageNotFoundException(String  sMsg){
        super(sMsg);
    }

  }
