/*
 * AsyncTask that checks a password by signing in again with the stored user's email and the given
 * password, then saves the returned account locally. onPostExecute reports an error only for a
 * false result and passes no exception to errorPassword. setListener replays the current state to
 * a later listener: in progress while pending or running, and once finished, success if the server
 * returned a user, otherwise error.
 */
package ru.solmenia.passport.executor;

import android.content.Context;
import android.os.AsyncTask;

import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.exception.AbstractAuthentificateException;
import ru.solmenia.passport.service.AuthNetworkManagementService;
import ru.solmenia.passport.service.AuthentificateService;

public class PasswordChecker extends AsyncTask<Void, Void, Boolean> {

	private AuthentificateService authService;

	private AuthNetworkManagementService networkMS;

	private PasswordCheckListener listener;

	private String password;
	
	private User user;
	
	private Context context;

	public PasswordChecker(String password, PasswordCheckListener listener, Context context) {
		this.password = password;
		this.networkMS = AuthNetworkManagementService.getInstance();
		this.authService = AuthentificateService.getInstance(context);
		this.listener = listener;
	}

	public void setListener(PasswordCheckListener listener) {
		this.listener = listener;

		if (listener != null) {
			if (getStatus().equals(Status.PENDING) || getStatus().equals(Status.RUNNING))
				listener.startCheckPasswordProcess();
			else if (getStatus().equals(Status.FINISHED)) {
				if (user == null)
					listener.errorPassword(null);
				else
					listener.successPassword(user);
			}

		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = true;
		try {
			// Requires a stored user; its email serves as the login for getAccount.
			user = networkMS.getAccount(authService.getUser().getEmail(), password);
			// A server check that passes but whose local save returns false still reports
			// errorPassword.
			result = authService.updateAccount(user);
		} catch (AbstractAuthentificateException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// A failure reports a null exception, so listeners cannot tell a wrong password from a
		// network error.
		if (result != null && !result) {
			if (listener != null)
				listener.errorPassword(null);
		} else {
			if (listener != null)
				listener.successPassword(user);
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null)
			listener.startCheckPasswordProcess();
	}

	public static interface PasswordCheckListener {
		public void successPassword(User user);

		public void errorPassword(AbstractAuthentificateException exception);

		public void startCheckPasswordProcess();
	}
}
