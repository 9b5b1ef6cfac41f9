/*
 * Android bound service that creates an AccountAuthentificator in onCreate and returns its binder
 * to each client that binds.
 */
package ru.solmenia.passport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AthentificationService extends Service {
	
	private AccountAuthentificator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new AccountAuthentificator(this);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mAuthenticator.getIBinder();
	}
}
