package edu.nornedor.cit.idm.util;

/**
* Result.java
*
* The Result object encapsulates the results of a call to a synchronous,
* request-response type function - the Result represents the outcome of a
* call. It holds 1) success or not, 2) an error level describing what went
* wrong, and 3) a short human-readable bit of text describing the problem to
* ultimately go to the user.
*/
public class Result implements Cloneable
{
	/**
	 * Indicates whether this result represents a success or not. In ~the 
	 * majority of the cases, this should get set to 'true' in operations
	 * that have been operated upon succesfully, and then the "Level" won't 
	 * be used for anything. If the success flag is false then the error level
	 * provides more information about the cause of the failure. 
	 */
	private boolean		success; 
	
	/**
	 * Identifies the severity of the result error. If the success value is
	 * true, then this level will describe the kind of issue encountered in an
	 * otherwise successful operation, if any. If success is false, then the
	 * level will describe any failure. 
	 */
	private int 		errLevel;
	
	/**
	 * Short, human readable message describing the failure. 
	 */
	private String 		message;

	/**
	 * Default constructor, gives you nothing to work with. 
	 */
	public Result( )
	{
		// A fresh result counts as a failure until success is set, even though the level is 0.
		errLevel = 0;
		message = "";
		success = false;
	}

	/**
	 * Convenience constructor. 
	 * @param p_errLevel The index of the error level, into Common.ERRMESSAGE.
	 * @param p_errMessage
	 */
	public Result( int p_errLevel, String p_errMessage )
	{
		// This form always makes a failed result, whatever the level.
		success = false;
		errLevel = p_errLevel;
		message = p_errMessage;
	}

	/**
	 * Fully-specifiable constructor. Note that this does not check for values
	 * that would correspond to "illegal" states, i.e. no matter what you say
	 * the constructor will not deny you because you threw an error level at it
	 * that didn't match the success value you provided. Such reconciling is 
	 * left as an excercise for the caller.
	 * 
	 * @param p_success
	 * @param p_level
	 * @param p_errMessage
	 */
	public Result( boolean p_success, int p_level, String p_errMessage )
	{
		success	 	= p_success;
		errLevel  	= p_level;
		message  	= p_errMessage;
	}

	@Override
	public Object clone( )
	{
		try
		{
			// A field-by-field copy is enough here, as the fields are a boolean, an int and an
			// immutable String.
			return super.clone( );
		}
		catch( CloneNotSupportedException ex )
		{
			// should never happen
			System.err.println( "CloneNotSupportedException in Result.clone" );
			throw new InternalError( ex.toString( ) );
		}
	}

	@Override
	public String toString( )
	{
		StringBuffer ret = new StringBuffer( "Result {" );
		
		ret.append( "success=" );
		ret.append(success);
		ret.append("|");
	
		ret.append("errLevel=");
		ret.append(errLevel);
		ret.append("|");
	
		ret.append("message=");
		// A message is shown in double quotes; a null message appears as the bare word null.
		ret.append((message != null?(new StringBuilder(String.valueOf('"'))).append(message).append('"').toString() : null));
		ret.append("}");
	
		return( ret.toString( ) );
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o )
		{
			return true;
		}
		if( o == null )
		{
			return false;
		}
		
		if( o instanceof Result )
		{
			Result obj = (Result)o;
			boolean res = true;
			
			res = success == obj.success;

			if( res )
			{
				res = (errLevel == obj.errLevel);
				if( res )
				{
					// Two null messages count as equal; a null and a non-null message do not.
					res = (message == obj.message)
							|| ((message != null) 
								&& (obj.message != null) && message.equals( obj.message ));
				}
			}
	
			return res;
		}
		
		return false;
	}

	public boolean isSuccess( )
	{
		return success;
	}

	public void setSuccess( boolean success )
	{
		this.success = success;
	}

	public int getErrLevel( )
	{
		return errLevel;
	}

	/**
	 * Sets the error level to the parameter value, and as a convenience
	 * sets the success value to true if the provided error level is zero. 
	 * @param errLevel
	 */
	public void setErrLevel(final int errLevel )
	{
		this.errLevel = errLevel;
		// Only a level of 0 changes success. Any other level leaves success as it was, so a
		// successful result can carry a nonzero level.
		if( errLevel == 0 )
		{
			success = true;
		}
	}

	public String getMessage( )
	{
		return message;
	}

	public void setMessage(final String message )
	{
		this.message = message;
	}

	/**
	 * Resets the result state to a clean state (as created by the constructor).
	 */
	public void clear( )
	{
		errLevel = 0;
		message  = "";
		success  = false;
	}

	/**
	 * Convenience method for setting the error level and message. Note that,
	 * as with setErrLevel, a level of zero sets success to true; otherwise the
	 * "success" field is left alone.
	 * @param level
	 * @param newMsg
	 */
	public void setError( int level, String newMsg )
	{
		setErrLevel( level );
		setMessage( newMsg );
	}
	
	/**
	 * Convenience method for clearing the error condition, if there is one. 
	 * Note that it will not touch the success value.
	 */ 
	public void clearError()
	{
		errLevel = 0;
		message = "";
	}
	
	/**
	 * Convenience method for extracting a decorated human-readable message 
	 * description of any error/failure found in this result object. It is 
	 * intended for use by high-level user interfaces that present the messages
	 * to human users.
	 * @return
	 */
	public String getDisplayMessage( )
	{
		// Check to see if there is anything to do ...
		if( errLevel == 0 && ( message == null || message.length( ) == 0 ) )
		{
			// Nothing to show when there is neither a level nor any message text.
			return "";
		}
		
		// ... if there is, then bring it on. 
		StringBuffer sb = new StringBuffer( 80 );
		
		// This is only to accommodate any errLevel values that may have snuck 
		// in beyond the range accommodated by the ERRMESSAGE array.
		if( errLevel >= Common.ERRMESSAGE.length )
		{
			// This writes back to the field, so getErrLevel() returns 4 from then on as well.
			errLevel = 4;
		}
		
		sb.append( Common.ERRMESSAGE[ errLevel ] );
		sb.append( ": " );
		sb.append( message );

		return sb.toString( );
	}
		
}
