/*
 * Holds the server base address and path constants; url() returns the solmenia.server.url system
 * property when set, else the given address.
 */
package ru.solmenia.passport;

public class AuthURLHolder {
	public static final String SERVER_URL = "http://passport-server.example";
	public static final String ANDROID_PREFIX = "/android/v1_1";
	public static final String USER_IMAGES_URL = SERVER_URL + "/public_images/users/";

	public static String url(String codeUrl) {
		return System.getProperty("solmenia.server.url", codeUrl);
	}
}
