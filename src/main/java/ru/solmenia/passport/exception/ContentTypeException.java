/*
 * Server exception for an unexpected response content type; it keeps the HTTP status and a null
 * error code.
 */
package ru.solmenia.passport.exception;

public class ContentTypeException extends PassportServerException {
	
	private static final long serialVersionUID = 1L;
		
	public ContentTypeException(String msg, Exception ex, int httpStatusCode) {
		super(msg, ex, httpStatusCode, null);
	}
	

}
