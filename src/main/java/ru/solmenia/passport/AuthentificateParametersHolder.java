/*
 * Shared key names for the login, token, avatar and display name string parameters.
 */
package ru.solmenia.passport;

public class AuthentificateParametersHolder {
	
	public static final String LOGIN_PARAM = "login";
	public static final String TOKEN_PARAM = "solmenia-token";
	public static final String AVATAR_PARAM = "avatar";
	public static final String NAME_PARAM = "solmenia-name";

}
