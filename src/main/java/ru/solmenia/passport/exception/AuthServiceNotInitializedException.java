/*
 * Marker exception with no state, declared by DeviceRegistrator's constructor.
 */
package ru.solmenia.passport.exception;

public class AuthServiceNotInitializedException extends AbstractAuthentificateException {
	private static final long serialVersionUID = -5472613498574075896L;

}
