package edu.nornedor.cit.idm.password;

public final class PasswordNetIDRule extends PasswordRule {
	
	public boolean verifyPassword(PasswordInfo pi) {
		boolean bPass = false;
		if (pi != null) {
			String sNetId = pi.getNetId().toLowerCase();
			String sReverseNetId = new StringBuffer(sNetId).reverse().toString();
			// Both the password and the NetID are lowercased before comparison.
			String sPwd = pi.getPassword().toLowerCase();
			
			// An empty NetID is skipped, as the name rule skips empty names.
			if (sNetId.length() == 0) {
				bPass = true;
			} else if (sPwd.indexOf(sNetId) != -1) { 
				StringBuffer msg = new StringBuffer("Password contains the NetID '");
				msg.append(sNetId);
				msg.append("'");
				setMessage(msg.toString());
			} else if (sPwd.indexOf(sReverseNetId) != -1) {
				StringBuffer msg = new StringBuffer("Password contains the backwards NetID '");
				msg.append(sReverseNetId);
				msg.append("'");
				setMessage(msg.toString());
			} else {
				bPass = true;
			}
		} else {
			setMessage("PasswordInfo cannot be null");
		}
		return bPass;
	}
}
