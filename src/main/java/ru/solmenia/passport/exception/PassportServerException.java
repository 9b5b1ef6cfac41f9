/*
 * Server-side failure that records the HTTP status and an optional server error code for callers
 * to inspect; STATUS_OK names status 200.
 */
package ru.solmenia.passport.exception;

public class PassportServerException extends AbstractAuthentificateException {

	public static final int STATUS_OK = 200;

	private static final long serialVersionUID = 1L;

	private String errorCode;

	private int httpStatusCode;

	public PassportServerException(String msg, Exception ex, Integer httpStatusCode, String errorCode) {
		// The Integer argument is unboxed here, so passing null throws NullPointerException.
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
