/*
 * Holds a shared parameter key; its value is the same literal that Logginner uses as the user-data
 * key for the login.
 */
package ru.solmenia.fitness.authentificate;

public class AuthentificateParametersHolder {
    public static final String LOGIN_PARAM = "login";
}
