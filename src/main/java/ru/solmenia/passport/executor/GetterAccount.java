/*
 * Fetches the current account from the server on a background thread, using the stored token, and
 * saves it locally. Before saving, the token, sync flag and password are copied from the stored
 * user onto the fetched one, so those values carry over. Other authentication failures are only
 * printed, so the listener gets no callback for them. run() hands a token failure to
 * AuthentificateUtils.authenticate, while repeat() only prints it.
 */
package ru.solmenia.passport.executor;

import android.content.Context;

import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.exception.AbstractAuthentificateException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.service.AuthNetworkManagementService;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.utils.AuthentificateUtils;

public class GetterAccount implements Runnable, Repeatable<Void> {

	private AuthentificateService authService;

	private AuthNetworkManagementService networkMS;

	private GetAccountListener listener;

	public GetterAccount(GetAccountListener listener, Context context) {
		this.authService = AuthentificateService.getInstance(context);
		this.networkMS = AuthNetworkManagementService.getInstance();
		this.listener = listener;
	}
	
	@Override
	public Void repeat() {
		
		try {
			doing();
		} catch (TokenInvalidException e) {
			e.printStackTrace();
		}
		
		return null;
	}


	@Override
	public void run() {
		try {
			doing();
		} catch (TokenInvalidException e) {
			e.printStackTrace();
			AuthentificateUtils.authenticate(authService, this, listener);
		}
	}
	
	public void start()
	{
		Thread thread = new Thread(this);
		thread.start();
	}

	private void doing() throws TokenInvalidException{
		
		try {
			// Needs a stored user; each getUser() call below reads the same stored account before
			// updateAccount replaces it.
			User user = networkMS.getAccount(authService.getUser().getToken());
			user.setSynchronize(authService.getUser().isSynchronize());
			user.setToken(authService.getUser().getToken());
			user.setPassword(authService.getUser().getPassword());
			// getAccountSuccess is called whatever updateAccount returns.
			authService.updateAccount(user);
			if(listener != null){
				listener.getAccountSuccess(user);
			}
		} catch (AbstractAuthentificateException e) {
			
			e.printStackTrace();
		}
	}
	
	public static interface GetAccountListener extends AuthServerListener {
		public void getAccountSuccess(User user);
		public void needEnterPassword();
	}

}
