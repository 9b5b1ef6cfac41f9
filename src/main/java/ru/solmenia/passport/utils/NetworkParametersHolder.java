/*
 * String constants holding key names, one per constant. Each value is a fixed, case-sensitive
 * string, for example EXPIRY_DATE_PARAM is "expiryDate", so a change here changes every key built
 * from it.
 */
package ru.solmenia.passport.utils;

public class NetworkParametersHolder {
	public static final String EMAIL_PARAM = "email";
	
	public static final String TOKEN_PARAM = "token";
	
	public static final String PASSWORD_PARAM = "password";
	
	public static final String LOGIN_PARAM = "login";
	
	public static final String DATA_PARAM = "data";
	
	public static final String USER_PARAM = "user";
	
	public static final String ID_PARAM = "id";
	
	public static final String EXPIRY_DATE_PARAM = "expiryDate";
	
	public static final String NAME_PARAM = "name";
	
	/**
	 * The value is "nickName", with a capital N, whatever the constant's spelling.
	 */
	public static final String NIKNAME_PARAM = "nickName";
	
	public static final String BALANCE_PARAM = "balance";
	
	public static final String AVATAR_PARAM = "avatar";
	
	/**
	 * This constant lacks the _PARAM suffix but is a key name like the rest.
	 */
	public static final String LAST_VISIT_TO_WEB = "lastVisitToWeb";
	
	public static final String SHORTNAME_PARAM = "shortName";
	
	public static final String TITLE_PARAM = "title";
	
	public static final String URL_PARAM = "url";
	
	public static final String TEXT_PARAM = "text";
	
	public static final String DATE_PARAM = "date";
	
	public static final String COUNT_PARAM = "count";
}
