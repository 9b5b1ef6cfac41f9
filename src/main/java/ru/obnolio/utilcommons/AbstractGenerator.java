package ru.obnolio.utilcommons;

import java.security.SecureRandom;

public abstract class AbstractGenerator {

	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String DIGITS = "0123456789";

	/**
	 * A random string of the given number of letters followed by the given number of digits.
	 */
	protected static String doGenerate(int letters, int digits) {
		SecureRandom random = new SecureRandom();
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < letters; i++) {
			result.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
		}
		for (int i = 0; i < digits; i++) {
			result.append(DIGITS.charAt(random.nextInt(DIGITS.length())));
		}
		return result.toString();
	}
}
