/*
 * Holds one public static string constant for use by other code.
 */
package ru.solmenia.fitness.impl.utils;

public class SignatureHolder {
    public static final String SECRET_KEY = "<SECRET_KEY>";
}
