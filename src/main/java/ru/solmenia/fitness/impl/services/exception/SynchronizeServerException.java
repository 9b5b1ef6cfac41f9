/*
 * Synchronization failure reported by the server, adding the HTTP status and an optional server
 * error code that the executors compare against known codes.
 */
package ru.solmenia.fitness.impl.services.exception;

public class SynchronizeServerException extends SynchronizeProcessException {
	private static final long serialVersionUID = 1L;

	public static final int STATUS_OK = 200;

	private int httpStatusCode;
	private String errorCode;

	public SynchronizeServerException(String msg, Exception ex,
			Integer httpStatusCode, String errorCode) {
		super(msg, ex);

		// The Integer parameter is unboxed here, so passing null throws NullPointerException.
		this.httpStatusCode = httpStatusCode;
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}
}
