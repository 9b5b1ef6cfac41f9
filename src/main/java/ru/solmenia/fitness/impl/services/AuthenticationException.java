/*
 * Checked exception with only the default constructor, so callers must declare or catch it.
 */
package ru.solmenia.fitness.impl.services;

public class AuthenticationException extends Exception {
	
	private static final long serialVersionUID = 1L;

}
