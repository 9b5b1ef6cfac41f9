/*
 * Pairs each server error code, a string, with an HTTP status number. Codes are unique, while
 * statuses repeat, such as 400. Callers compare getErrorCode() strings, as AuthentificateUtils
 * does with PASSWORD_INCORRECT.
 */
package ru.solmenia.passport.utils;

public enum ServerErrorHolder {
	USER_NOT_FOUND("100", 404),
	TOKEN_NOT_FOUND("101", 404),
	NEED_PASSWORD_FOR_OLD_USER("102", 303),
	PROGRAM_NOT_FOUND("103", 400),
	BAD_PARAMS("200", 400),
	LOGIN_ALREADY_EXIST("201", 400),
	PASSWORD_IS_SHORT("202", 400),
	PASSWORD_INCORRECT("203", 403),
	TOKEN_INCORRECT("204", 400),
	INSUFFICIENT_FUNDS("205", 400),
	USER_IS_LOCKED("304", 400);
	
	/**
	 * Header name, kept as a constant alongside the codes.
	 */
	public static final String ERROR_HEADER_NAME = "X-server-error";
	
	private final String code;
	private final int statusCode;
	
	private ServerErrorHolder(String code, int status){
		this.code = code;
		this.statusCode = status;
	}
	public String getErrorCode(){
		return code;
	}
	public int getStatusCode(){
		return statusCode;
	}
	
}
