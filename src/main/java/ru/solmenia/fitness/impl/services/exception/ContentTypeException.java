/*
 * Server synchronization failure for an unexpected content type, always built with no server error
 * code.
 */
package ru.solmenia.fitness.impl.services.exception;

public class ContentTypeException extends SynchronizeServerException {
	private static final long serialVersionUID = 1L;

	public ContentTypeException(String msg, Exception ex, int httpStatusCode) {
		super(msg, ex, httpStatusCode, null);
	}

}
