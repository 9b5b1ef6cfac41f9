/*
 * Common checked base that lets the executors catch authentication failures together.
 */
package ru.solmenia.passport.exception;

public abstract class AbstractAuthentificateException extends Exception {
	private static final long serialVersionUID = 1L;
}
