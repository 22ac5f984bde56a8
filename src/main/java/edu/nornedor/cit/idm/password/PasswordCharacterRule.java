package edu.nornedor.cit.idm.password;

public class PasswordCharacterRule extends PasswordRule {

	// character classes are lowercase, uppercase, non-alphanumeric, and digits
	public static final int MAX_CHARACTER_CLASSES = 4;

	// number of the MAX_CHARACTER_CLASSES different types of characters that must be in a password	
	private int numCharacterClasses = 0;

	// sets the number of character classes that are required
	public void setNumberOfCharacterClasses(int n)
	{
		// An out-of-range value is ignored and the previous value is kept. With the default of 0,
		// every non-null password passes.
		if(n >= 0 && n <= MAX_CHARACTER_CLASSES)
			numCharacterClasses = n;
	}

	// returns the number of character classes that are required
	public int getNumberOfCharacterClasses()
	{
		return numCharacterClasses;
	}

	@Override
	public boolean verifyPassword(PasswordInfo password)
	{
		boolean success = false;

		if(password != null)
		{
			int count = 0;
			if(password.containsDigits())
				count++;
			if(password.containsLowercase())
				count++;
			if(password.containsUppercase())
				count++;
			if(password.containsNonAlphanumeric())
				count++;

			// The count ranges from 0 to 4. With 3 required, "abc1" has only two classes and fails
			// with the message set below.
			if(count >= numCharacterClasses)
				success = true;
			else
			{
				StringBuffer msg = new StringBuffer("Password does not have " +
						"enough variety - it must contain ");
				msg.append(numCharacterClasses);
				msg.append(" of the " + MAX_CHARACTER_CLASSES + " types of characters");
				setMessage(msg.toString());
			}
		}
		else
			setMessage("Password cannot be null");

		return success;
	}

}
