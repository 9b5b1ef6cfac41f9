/*
 * Holds one public string constant, SECRET_KEY.
 */
package ru.solmenia.passport.utils;

public class SignatureHolder {
	public static final String SECRET_KEY = 
			"YOUR_SECRET_KEY";
}
