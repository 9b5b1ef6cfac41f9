/*
 * Checked exception with no extra state, thrown by network calls and caught by the loaders.
 */
package ru.solmenia.fitness.impl.services.exception;

public class NetworkAvailableException extends Exception {
	private static final long serialVersionUID = 1L;

}
