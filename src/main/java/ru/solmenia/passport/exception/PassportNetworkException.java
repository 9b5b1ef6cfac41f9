/*
 * Network-level failure that keeps its own message and an optional cause.
 */
package ru.solmenia.passport.exception;

public class PassportNetworkException extends AbstractAuthentificateException {

	private static final long serialVersionUID = 7098460661521913819L;

	private String message;

	private Exception innerException;

	public PassportNetworkException(String msg, Exception ex) {
		this.message = msg;
		this.innerException = ex;
	}

	public Exception getInnerException() {

		// With no cause given, it returns this exception, so callers always get a non-null
		// Exception.
		return innerException != null ? innerException : this;
	}

	@Override
	public String getMessage() {

		return message;
	}

}
