/*
 * Base for the listeners handed to AuthentificateUtils.authenticate, adding an invalidPassword
 * callback.
 */
package ru.solmenia.passport.executor;

public interface AuthServerListener {

		public void invalidPassword();
}
