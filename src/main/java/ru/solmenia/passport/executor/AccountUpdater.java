/*
 * Background task that sends a new password for the stored user to the server, then saves the
 * returned account locally. doInBackground runs doing(). On TokenInvalidException it passes
 * itself, as a Repeatable, to AuthentificateUtils.authenticate and returns that result cast to
 * Boolean. repeat() runs the same work but turns a token failure into false. The user field holds
 * the saved account or null, and setListener replays the task's current state to a listener
 * attached later.
 */
package ru.solmenia.passport.executor;

import android.content.Context;
import android.os.AsyncTask;

import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.exception.AbstractAuthentificateException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.service.AuthNetworkManagementService;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.utils.AuthentificateUtils;

public class AccountUpdater extends AsyncTask<Void, Void, Boolean> implements Repeatable<Boolean> {

	private AuthentificateService authService;

	private AuthNetworkManagementService networkMS;

	private AccountUpdateListener listener;

	private String password;
	
	private User user;

	public AccountUpdater(String password, AccountUpdateListener listener, Context context) {
		this.password = password;
		this.authService = AuthentificateService.getInstance(context);
		this.networkMS = AuthNetworkManagementService.getInstance();
		this.listener = listener;
	}
	
	@Override
	public Boolean repeat() {

		Boolean result;
		try {
			result = doing();
		} catch (TokenInvalidException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	public void setListener(AccountUpdateListener listener) {
		this.listener = listener;

		if (listener != null) {
			if (getStatus().equals(Status.PENDING) || getStatus().equals(Status.RUNNING))
				listener.startUpdateProcess();
			else if (getStatus().equals(Status.FINISHED)) {
				// user stays null when no account is stored or the local save failed, so a
				// finished task reports an error then.
				if (user == null)
					listener.errorUpdate(null);
				else
					listener.successUpdate(user);
			}

		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result;

		try {
			result = doing();
		} catch (TokenInvalidException e) {
			e.printStackTrace();
			// The cast makes authenticate's result this task's Boolean; a null here later takes
			// the success branch in onPostExecute.
			result = (Boolean) AuthentificateUtils.authenticate(authService, this, listener);
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Only an explicit false reports an error; true and null both call successUpdate.
		if (result != null && !result) {
			if (listener != null)
				listener.errorUpdate(null);
		} else {
			if (listener != null)
				listener.successUpdate(user);
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onPreExecute() {
		if (listener != null)
			listener.startUpdateProcess();
		super.onPreExecute();
	}
	
	/**
	 * TokenInvalidException is not an AbstractAuthentificateException, so it escapes the catch
	 * below and reaches doInBackground or repeat.
	 */
	private Boolean doing() throws TokenInvalidException {
		Boolean result = true;
		// With no stored user it returns false without contacting the server.
		if (authService.getUser() == null)
			result = false;

		else {
			if (result) {
				try {
					user = networkMS.changeDataUser(authService.getUser().getToken(), null, password, null);
					// Copies the sync flag and token from the stored user, so the saved account
					// keeps them.
					user.setSynchronize(authService.getUser().isSynchronize());
					user.setToken(authService.getUser().getToken());
					boolean res = authService.updateAccount(user);
					result = res;
					// Clearing user on a failed save lets setListener report the same failure that
					// onPostExecute did.
					if (!res)
						user = null;
				} catch (AbstractAuthentificateException e) {
					e.printStackTrace();
					result = false;
				}
			}
		}
		return result;
	}
	
	public static interface AccountUpdateListener extends AuthServerListener {
		public void successUpdate(User user);
		public void errorUpdate(AbstractAuthentificateException exception);
		public void startUpdateProcess();
	}
}
