package edu.nornedor.cit.idm.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Little class to help protect the world from bad characters.
 */
public class Xss
{

	  /**
	   * Returns true if the input contains any of the following characters used 
	   * to mount a typical xss (cross site scripting) attack: <, >, (, ), ', %, =
	   * @param sInput
	   * @return
	   */
	  public boolean containsSomeXssChars( String sInput )
	  {
	    boolean bReturn = false;
	    // Null is checked as an empty string, so it returns false.
	    if( sInput == null )
	      sInput = "";
	    Pattern p = Pattern.compile("<|>|\\(|\\)|'|%|\\=");

	      Matcher m = p.matcher(sInput);
	      // find() looks anywhere in the input, so a single such character is enough.
	      bReturn = m.find();

	      return bReturn;
	  }
	  
}
