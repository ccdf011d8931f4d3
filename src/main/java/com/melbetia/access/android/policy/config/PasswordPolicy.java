/*
 * Holds password rules read from XML in one shared object. The first getInstance call creates it
 * and loads the XML kept by PolicyStore.getTempPwdPolicy; later calls return the same object
 * without rereading the store. loadPolicy and loadPasswordPolicy fill the same fields from two tag
 * sets, min_length and the like versus password_length and the like, and both stop at the first
 * value that fails to parse.
 */
package com.melbetia.access.android.policy.config;

import android.util.Log;

import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.utils.CustomXMLParser;

public class PasswordPolicy {
	
	private static PasswordPolicy instance;
	/**
	 * These fields are 0 or false until a load succeeds in setting them.
	 */
	int minLength;
	int numTries;
	int numUpperLetters;
	int numLowerLetters;
	int numNumbers;
	int numSpecialChars;
	boolean allowWhiteSpace;

	private PasswordPolicy(){
		
	}
	
	public static PasswordPolicy getInstance(){
		synchronized(PasswordPolicy.class)
		{
			if(instance == null)
			{
				instance = new PasswordPolicy();
				String policyXml = PolicyStore.getTempPwdPolicy();
				// The load runs inside the lock, so no other caller can get the object before its
				// first load finishes.
				instance.loadPolicy(policyXml);
			}
		}
		return instance;
		
	}
	
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}
	
	
	
	public void loadPolicy(String policyXml){
		try{
			
			// Each tag's content goes through Integer.parseInt; empty or non-numeric content
			// throws NumberFormatException, which is handled below.
			setMinLength(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "min_length")));
			setNumTries(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "num_tries")));
			setNumUpperLetters(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "num_alpha_uppers")));
			setNumLowerLetters(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "num_alpha_lowers")));
			setNumNumbers(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "num_numbers")));
			setNumSpecialChars(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "num_special_chars")));
			// Only content that parses to exactly 1 allows whitespace; "0" or "2" both set false.
			if(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "allow_white_space")) == 1){
				setAllowWhiteSpace(true);				
			}else{
				setAllowWhiteSpace(false);
			}
		}catch(NumberFormatException nfe){
			nfe.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public void setAllowWhiteSpace(boolean allowWhiteSpace) {
		this.allowWhiteSpace = allowWhiteSpace;
	}

	public int getMinLength(){
		return minLength;
	}
	
	public void setNumTries(int numTries) {
		this.numTries = numTries;
	}

	public void loadPasswordPolicy(String policyXml)
	{
		try{			
			// Same parsing and failure rules as loadPolicy, but with password_-prefixed tag names.
			setMinLength(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "password_length")));
			setNumTries(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "password_tries")));
			setNumUpperLetters(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "password_uppercase_letters")));
			setNumLowerLetters(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "password_lowercase_letters")));
			setNumNumbers(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "password_numbers")));
			setNumSpecialChars(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "password_special_chars")));
			if(Integer.parseInt(CustomXMLParser.getInstance().getElementContent(policyXml, "password_allow_white_space")) == 1)
			{
				setAllowWhiteSpace(true);				
			}
			else
			{
				setAllowWhiteSpace(false);
			}
			// Reached only when every tag parsed; logs the six counts at error level, without the
			// whitespace flag.
			Log.e("passwordData", " min_length "+minLength+" num_tries "+numTries+" num_alpha_uppers  "+numUpperLetters+" num_alpha_lowers  "+numLowerLetters+" num_numbers " +
					this.numNumbers+" num_special_chars "+numSpecialChars);
		}
		catch(NumberFormatException nfe)
		{
			nfe.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	
	}
	
	
	public int getNumTries() {
		return numTries;
	}
	public void setNumUpperLetters(int numUpperLetters) {
		this.numUpperLetters = numUpperLetters;
	}
	public int getNumUpperLetters(){
		return numUpperLetters;
	}
	
	
	public void setNumLowerLetters(int numLowerLetters) {
		this.numLowerLetters = numLowerLetters;
	}
	public int getNumLowerLetters(){
		return numLowerLetters;
	}
	
	public void setNumNumbers(int numNumbers) {
		this.numNumbers = numNumbers;
	}
	
	public int getNumNumbers(){
		return numNumbers;
	}
	
	public void setNumSpecialChars(int numSpecialChars) {
		this.numSpecialChars = numSpecialChars;
	}
	
	public int getNumSpecialChars(){
		return numSpecialChars;
	}

	
	public boolean isAllowWhiteSpace() {
		return allowWhiteSpace;
	}
	
	
	
}
