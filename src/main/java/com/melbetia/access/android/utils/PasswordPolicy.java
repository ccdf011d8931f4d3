/*
 * Counts a password's character classes and checks them against minimums copied into static fields
 * from the policy config singleton. isValid reloads the minimums before comparing.
 * validateNewPassword reads them as they stand and builds a localized message listing each unmet
 * rule, stored for getMessage. Because the fields and the message are static, all callers share
 * them and the last validation's message wins.
 */
package com.melbetia.access.android.utils;

import android.app.Activity;

import com.melbetia.access.android.R;

/**
 * Checks passwords against the configured password requirements.
 *
 */
public class PasswordPolicy {
	/**
	 * These stay 0, and allowWhitespace stays false, until loadRequirements runs through
	 * refreshRequirements or isValid.
	 */
	public static int minLength;
	public static int  minLetters;
	public static int minUppercase ; 
    public static int minLowercase;
    public static int minDigits;
    public static int minSpecialCharacters;
    public static boolean allowWhitespace;
    
	private static PasswordPolicy instance = null;
	/**
	 * Set by validateNewPassword or setMessage and read back through getMessage.
	 */
	private static String message = "";
	
	private PasswordPolicy() {}
	
	public static PasswordPolicy getInstance(){
		
		if(instance == null){
			instance = new PasswordPolicy();
		}			
		return instance;
	}
	
	public static void refreshRequirements(boolean mobileClientPasswordEnabled){
		loadRequirements();
	}

	public static String getMessage(){
		return message;
	}

	public static void setMessage(String message) {
		PasswordPolicy.message = message;
	}
	
	private PasswordComplexity countCharacterTypes(String s)
	{
		
		int length = s.length();
		PasswordComplexity complexity = new PasswordComplexity();
		
		complexity.length = length;
		
		for(int i = 0;i<length;i++)
		{
			char c = s.charAt(i);
			
			// Each character lands in exactly one class, tested in this order, so a letter with no
			// case, such as a Chinese ideograph, counts as special. "Ab1 !" gives length 5 with
			// one of each class.
			if(Character.isUpperCase(c))
				complexity.upperCount++;
			else if(Character.isLowerCase(c))
				complexity.lowerCount++;
			else if(Character.isDigit(c))
				complexity.digitCount++;
			else if(Character.isWhitespace(c))
				complexity.whitespaceCount++;
			else
				complexity.specialCount++;		    
		}
		
		return complexity;
	}
	private static void loadRequirements(){
		// Reads every value fresh from the config singleton on each call, so config changes apply
		// at the next load.
		minLength = com.melbetia.access.android.policy.config.PasswordPolicy.getInstance().getMinLength();
		minLetters = com.melbetia.access.android.policy.config.PasswordPolicy.getInstance().getNumTries();
		minLowercase = com.melbetia.access.android.policy.config.PasswordPolicy.getInstance().getNumLowerLetters();
		minUppercase = com.melbetia.access.android.policy.config.PasswordPolicy.getInstance().getNumUpperLetters();
		minDigits = com.melbetia.access.android.policy.config.PasswordPolicy.getInstance() .getNumNumbers();
		minSpecialCharacters = com.melbetia.access.android.policy.config.PasswordPolicy.getInstance().getNumSpecialChars();
		allowWhitespace = com.melbetia.access.android.policy.config.PasswordPolicy.getInstance() .isAllowWhiteSpace();	
	}
	
	public class PasswordComplexity{
		public int length = 0;
		public int upperCount = 0;
		public int lowerCount = 0;
		public int specialCount = 0;
		public int digitCount = 0;
		public int whitespaceCount=0;
	}
	/**
	 * Shows the length, the number of uppercase, the number of lowercase, number of digits and number of special characters in the password
	 */
	public PasswordComplexity analyzePassword(String password) 
	{		
		return countCharacterTypes(password);
	}
	

	public boolean isValid(PasswordComplexity complexity) 
	{
		loadRequirements();
		// Whitespace fails only when allowWhitespace is false and at least one whitespace
		// character is present.
		return (complexity.length >= minLength && 
				complexity.upperCount >=minUppercase &&
				complexity.lowerCount >= minLowercase &&
				complexity.specialCount >= minSpecialCharacters &&
				complexity.digitCount >= minDigits &&
				(allowWhitespace || (!(complexity.whitespaceCount>0)))) ;
	}
	
	/**
	 * Uses the minimums last loaded. If nothing has loaded them yet, every count minimum is 0 and
	 * only whitespace can fail, as in "a b".
	 */
	public boolean validateNewPassword(String password, String passwordConfirm, Activity activity) {
		boolean isPasswordValid = false;
		PasswordComplexity complexity = countCharacterTypes(password);
		// On a mismatch no rule is checked, and the message is only the mismatch text.
		if (password.equals(passwordConfirm)) {					
			isPasswordValid = true;			
			String temp = activity.getString(R.string.set_password_local_msg_header);

			if ( password.length() < PasswordPolicy.minLength) {
				isPasswordValid=false;
				temp += "\n" + activity.getString(R.string.dlg_msg_pwd) + " " + PasswordPolicy.minLength + " " + activity.getString(R.string.dlg_msg_pwd_character);			
			}		
			if(complexity.upperCount < PasswordPolicy.minUppercase)
			{
				isPasswordValid=false;
				temp += "\n" + activity.getString(R.string.dlg_msg_pwd) + " " + PasswordPolicy.minUppercase + " "+ activity.getString(R.string.dlg_msg_pwd_Uppercase);
			}
			if(complexity.lowerCount < PasswordPolicy.minLowercase)
			{
				isPasswordValid=false;			
				temp += "\n" + activity.getString(R.string.dlg_msg_pwd) + " " 
				+ PasswordPolicy.minLowercase + " " + activity.getString(R.string.dlg_msg_pwd_Lowercase);
			}
			if(complexity.specialCount < PasswordPolicy.minSpecialCharacters)
			{
				isPasswordValid=false;			
				temp += "\n" + activity.getString(R.string.dlg_msg_pwd) + " "
				+ PasswordPolicy.minSpecialCharacters + " " + activity.getString(R.string.dlg_msg_pwd_SpecialCharacter);
			}
			if(complexity.digitCount < PasswordPolicy.minDigits)
			{
				isPasswordValid=false;			
				temp += "\n" + activity.getString(R.string.dlg_msg_pwd) + " " + 
				PasswordPolicy.minDigits + " " + activity.getString(R.string.dlg_msg_pwd_numbers);			
			}
			
			if(!PasswordPolicy.allowWhitespace && complexity.whitespaceCount >= 1){
				isPasswordValid=false;
				temp += "\n" + activity.getString(R.string.dlg_msg_pwd_whitespace);
			}
			
			// The header is stored even when every rule passes, so a valid password leaves just
			// the header as the message.
			setMessage(temp);				
					
		} 		
		// new passwords do not match.
		else {
			setMessage(""+ activity.getString(R.string.dlg_msg_pwd_dontMatch));
		}
		
		return isPasswordValid;
	}
}
