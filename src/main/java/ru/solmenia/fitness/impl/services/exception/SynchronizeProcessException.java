/*
 * Synchronization failure with its own message and an optional wrapped exception. The constructor
 * does not pass either one to the Exception superclass, so getCause stays empty.
 */
package ru.solmenia.fitness.impl.services.exception;

public class SynchronizeProcessException extends Exception {
	private static final long serialVersionUID = 1L;

	private Exception innerException;
	private String message;

	public SynchronizeProcessException(String msg, Exception ex) {
		this.message = msg;
		this.innerException = ex;
	}

	public Exception getInnerException() {
		// Falls back to this exception, so callers can print its stack trace without checking for
		// null.
		return innerException != null ? innerException
				: this;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
