package com.melbetia.access.android.utils;

import android.util.Patterns;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.util.EncodingUtils;

public class HashUtils {

	/**
	 * Hashes the contents of a file with java.security.MessageDigest.
	 * 
	 * @param pathname
	 *            The name of the file to hash.
	 * 
	 * @param algorithm
	 *            "SHA-256" or "SHA-384" or "SHA-512"
	 * 
	 * @return the digest hex encoded, or null if the path is null or the file cannot be opened
	 */
	public static String hashFile(String pathname, String algorithm) {
		// The file is read in 1024-byte chunks, so it is never loaded whole.
		if(pathname==null)
			return null;
		FileInputStream stream=null;		
		String resbyte=null;
		int read = 0;
		byte[] buffer = new byte[1024];
		MessageDigest shaDigest = null;
		try {
			stream= new FileInputStream(pathname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
		if(stream !=null){
			try {
				shaDigest = MessageDigest.getInstance(algorithm);
				} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}		
		// Read the file, and shaDigest with the SHA algorithm.
		
		try {
			while ((read = stream.read(buffer)) != -1) 
				shaDigest.update(buffer, 0, read);
			} 
		catch (IOException e) {
			e.printStackTrace();
			}
		finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// We now have the digest of the file.
		byte[] digest = shaDigest.digest();

		resbyte = toHexString(digest).toString();
		}
		return resbyte;
	}
	
	private static char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * A convenience routine that converts bytes to a hexadecimal-encoded string
	 * representation.
	 * 
	 * @param bytes
	 *            The byte array to encode into a hexBinary string.
	 * 
	 * @return Returns a hexadecimal-encoded string of the byte array passed in.
	 */
	private static StringBuilder toHexString(byte[] bytes) {
		StringBuilder strbuf = new StringBuilder();

		// Each byte becomes two lowercase hex digits. Negative bytes are first shifted into
		// 0..255, so -1 becomes 255, written "ff". A SHA-256 digest gives 64 characters and
		// SHA-512 gives 128.
		for (int i = 0; i < bytes.length; i++) {

			int bits;

			bits = bytes[i];
			if (bits < 0)
				bits += 256;

			strbuf.append(HEX_DIGITS[bits / 16]);
			strbuf.append(HEX_DIGITS[bits % 16]);
		}
		return strbuf;
	}
	
	/**
	 * A wrapper around the EMAIL_ADDRESS Patterns Object.
	 */
	public static boolean isValidEmail(String email) {
		boolean isValid = false;
		try {
			// A null email makes matcher throw NullPointerException, which is turned into false.
			isValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
		} catch (NullPointerException e) {
			isValid = false;
		}

		return isValid;
	}
	
	/**
	 * Split input by given delimiter, but first remove (replace with empty
	 * string) all instances of a given string
	 */
	public static String[] splitAfterRemoving(String input, String removals,String separators) {
		// removals is matched as literal text, but separators is a regular expression, so "." or
		// "|" must be escaped. split also drops trailing empty strings.
		String[] output = input.replace(removals, "").split(separators);
		return output;
	}
	
	
	/**
	 * Hash a String.
	 * 
	 * @param input
	 * @param algorithm
	 * 
	 * @return the hex encoded hash, or null if the input is null or the algorithm is unknown
	 */
	public static String hashString(String input, String algorithm) {

		String hashed = null;

		if (input != null) {

			MessageDigest sha;
			// The string is encoded as ASCII before hashing.
			byte[] bytes = EncodingUtils.getAsciiBytes(input);
			try {
				sha = MessageDigest.getInstance(algorithm);

				for (int i = 0; i < bytes.length; ++i) {
					sha.update(bytes[i]);
				}
				hashed = toHexString(sha.digest()).toString();
			} catch (NoSuchAlgorithmException e) {
			}
		}
		return hashed;
	}
	
	/**
	 * Computes SHA-512(hex(SHA-512(passwd + salt)) + salt). The inner digest is appended as 128
	 * lowercase hex characters, and the result is also 128 hex characters.
	 */
	public static String doubleHashPassword(String passwd, String hashSalt)
	{
		String password = passwd + hashSalt;
		String tempHashed = hashString(password, "SHA-512");
		password = tempHashed + hashSalt;
		String auhashed = hashString(password, "SHA-512");
		return auhashed;
	}
	
	/**
	 * Returns SHA-256 of msg followed by the salt, as 64 lowercase hex characters.
	 */
	public static String hashSha256(String msg, String hashSalt){
		
		msg = msg + hashSalt;		
		return hashString(msg, "SHA-256");
		
	}
}
