/*
 * Fails a password that contains the user's first, last or display name, either whole or as any
 * piece longer than two characters. Pieces come from splitting the name on whitespace, comma, #,
 * underscore, dot or hyphen. verifyPassword hands the three names to doesNotContainName, which
 * lowercases everything, checks the names in that order and returns at the first hit. The failure
 * text is kept in this class's own message field, which the getMessage and setMessage overrides
 * read and write.
 */
package edu.nornedor.cit.idm.password;

public final class PasswordNoNameRule extends PasswordRule {

	private String message;

	@Override
	public boolean verifyPassword(PasswordInfo pass) {
		String sPwd = pass.getPassword();

		String sFirstName = pass.getFirstName();
		String sLastName = pass.getLastName();
		String sDisplayName = pass.getDisplayName();
		boolean bOk = doesNotContainName(sPwd, sFirstName, sLastName, sDisplayName);
		return bOk;
	}

	private boolean doesNotContainName(String sPwd, String sFirst, String sLast, String sDisplay) {

		if(sPwd==null)sPwd="";
		if(sFirst==null)sFirst="";
		if(sLast==null)sLast="";
		if(sDisplay==null)sDisplay="";
		
		// A blank password fails before any name is looked at; blank names are skipped below.
		if (sPwd.length() == 0) {
			this.message = "Password cannot be blank";
			return false;
		}

		sPwd = sPwd.toLowerCase();
		sFirst = sFirst.toLowerCase();
		sLast = sLast.toLowerCase();
		sDisplay = sDisplay.toLowerCase();

		if (sFirst.length() > 0) {
			if (sPwd.contains(sFirst)) {
				this.message = "Password cannot contain your first name: " + sFirst;
				return false;
			} else {
				BigReturn brFirst = superAdNameCheck(sPwd, sFirst);
				if(!brFirst.bPass) {
					this.message = "Password cannot contain this part of your first name: " + brFirst.sNameLet;
					return false;
				}
			}
		}

		if (sLast.length() > 0) {
			if (sPwd.contains(sLast)) {
				this.message = "Password cannot contain your last name: " + sLast;
				return false;
			} else {
				BigReturn brLast = superAdNameCheck(sPwd, sLast);
				if(!brLast.bPass) {
					this.message = "Password cannot contain this part of your last name: " + brLast.sNameLet;
					return false;
				}
			}
		}

		if (sDisplay.length() > 0) {
			if (sPwd.contains(sDisplay)) {
				this.message = "Password cannot contain your name: " + sDisplay;
				return false;
			} else {
				// Example: display name 'mary-ann smith' splits into mary, ann and smith, so a
				// password holding 'ann' fails with 'ann' as the reported part.
				BigReturn brDisplayName = superAdNameCheck(sPwd, sDisplay);
				if(!brDisplayName.bPass) {
					this.message = "Password cannot contain this part of your name: " + brDisplayName.sNameLet;
					return false;
				}
			}
		}

		return true;
	}
	
	public BigReturn superAdNameCheckOld(String sPwd, String sName) {
		BigReturn br = new BigReturn();

		// For each delimiter that occurs in the name, splits on that one character alone and
		// returns the first failing result. '.' is escaped because split takes a regex. A name
		// with none of these delimiters is not checked here.
		char[] cDelimsAll = { ',', '.', '-', '_', ' ', '#', '\t' };

		for (int iIndexDelim = 0; iIndexDelim < cDelimsAll.length; iIndexDelim++) {
			char cDelim = cDelimsAll[iIndexDelim];
			String sRegEx = Character.toString(cDelim);
			boolean bContains = sName.contains(sRegEx);
			if (bContains) {
				if (sRegEx.equals(".")) {
					sRegEx = "\\.";
				}
				BigReturn br1 = scanForIt(sPwd, sName, sRegEx);
				if (br1.bPass == false) {
					return br1;
				}
			}
		}

		return br;
	}

	public BigReturn superAdNameCheck(String sPwd, String sName){
		String sRegEx="[\\s,#_\\.\\-]";
		sName = sName.trim();
		
		BigReturn br = new BigReturn();
		
		boolean bReturn = false;
		String[] sParts = sName.split(sRegEx);
		int iLen = sParts.length;
		if (sRegEx.equals("-")) {
			System.out.println("Eeek");
		}
		
		for(int iIndex=0; iIndex<iLen; iIndex++) {
			String sNameSection = sParts[iIndex];
			// Pieces of one or two characters are ignored, as are the empty pieces left by
			// adjacent delimiters.
			if(sNameSection.length()>2) {
				bReturn = sPwd.contains(sNameSection);
				if (bReturn) {
					br.bPass = false;
					br.sNameLet = sNameSection;
					return br;
				}
			}
		}
		
		return br;
	}	
	
	public BigReturn scanForIt(String sPwd, String sName, String sRegEx){
		sName = sName.trim();
		
		BigReturn br = new BigReturn();
		
		boolean bReturn = false;
		String[] sParts = sName.split(sRegEx);
		int iLen = sParts.length;
		if (sRegEx.equals("-")) {
			System.out.println("Eeek");
		}
		
		for(int iIndex=0; iIndex<iLen; iIndex++) {
			String sNameLet = sParts[iIndex];
			if(sNameLet.length()>2) {
				bReturn = sPwd.contains(sNameLet);
				if (bReturn) {
					br.bPass = false;
					br.sNameLet = sNameLet;
					return br;
				}
			}
		}
		
		return br;
	}	
	
	private class BigReturn {
		
		/**
		 * Starts true with sNameLet empty; only a found piece sets it to false and records that
		 * piece.
		 */
		boolean bPass;
		String sNameLet = "";
				
		public BigReturn() {
			this.bPass = true;
		}
	}
	
	@Override
	public String getMessage() {
		return message;
	}
	
	@Override
	public void setMessage(String msg) {
		this.message = msg;
	}

}
