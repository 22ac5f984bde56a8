package edu.nornedor.cit.idm.util;

/**
 * This is a convenience class for communicating status/feedback messages to 
 * users of the UI. It serves as a bean between business logic classes and
 * whatever shows error and success messages to human users in the UI.
 * 
 * It keeps a growing list of error and success messages if there are > 1,
 * until clear() is called.
 */
public class UserFeedbackMessages
{	
	/**
	 * Concatenated list of any and all error messages intended for display 
	 * (one per line) by the UI. The separators are solely intended to form
	 * visual line breaks, not to be parsed.
	 */
	private String errorMessages = "";

	/**
	 * Concatenated list of any and all success messages intended for display 
	 * (one per line) by the UI. The separators are solely intended to form
	 * visual line breaks, not to be parsed.
	 */
	private String successMessages = "";
	
	/**
	 * Return (maybe empty, of course) list of error messages (newline-delimited
	 * concatenation). 
	 * @return
	 */
	public String getErrorMessages( )
	{
		return errorMessages;
	}
	
	/**
	 * Adds a message to the list of error messages. Each message added is
	 * followed by a newline, so two calls will result in two messages
	 * appearing on two lines.
	 *  
	 * @param message
	 */
	public void setErrorMessage( final String message )
	{
		// Every message, including the last, gets a trailing newline, so a non-empty list always
		// ends in one. A null message is added as the text null.
		errorMessages = errorMessages + message + "\n";
	}
	
	/**
	 * Return (maybe empty, of course) list of success messages 
	 * (newline-delimited concatenation).
	 *   
	 * @return
	 */
	public String getSuccessMessages( )
	{
		return successMessages;
	}

	/**
	 * Adds a message to the list of success messages. Each message added is
	 * followed by a newline, so two calls will result in two messages
	 * appearing on two lines.
	 * 
	 * @param message
	 */
	public void setSuccessMessage( final String message )
	{
		// Same rules as for error messages: a trailing newline on each entry, and null becomes the
		// text null.
		successMessages = successMessages + message + "\n";
	}
	
	/**
	 * Resets both the error and success message lists, so that the getters
	 * will return empty strings.
	 */
	public void clear( )
	{
		errorMessages = "";
		successMessages = "";
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString( )
	{
		// Each list already ends in a newline when non-empty, so the output can show a blank line
		// between the two sections.
		return "errorMessages: "+errorMessages+"\n"+
				"successMessages: "+successMessages;
	}
}
