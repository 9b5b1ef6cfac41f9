/*
 * AsyncTask that signs in with a login and password. doInBackground fetches the account from the
 * server and stores it locally, and onPostExecute reports the outcome on the main thread. A caught
 * failure is kept in error and passed to errorLogin, and every false result also shows a short
 * Toast. setListener replays the current state to a listener attached after the task was created.
 */
package ru.solmenia.passport.executor;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import ru.solmenia.passport.R;
import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.exception.AbstractAuthentificateException;
import ru.solmenia.passport.service.AuthNetworkManagementService;
import ru.solmenia.passport.service.AuthentificateService;

public class Logginner extends AsyncTask<Void, Void, Boolean> {

	private String login;
	private String password;
	private User user;
	private AuthNetworkManagementService networkMS;
	private Context context;
	private AuthentificateService authService;

	private LoginAccountListener listener;
	/**
	 * Set only in doInBackground's catch, so it stays null when the server call worked but the
	 * local save returned false.
	 */
	private AbstractAuthentificateException error;



	public Logginner(String login, String password, Context context, LoginAccountListener listener) {
		this.login = login;
		this.password = password;
		this.networkMS = AuthNetworkManagementService.getInstance();
		this.context = context;
		this.authService = AuthentificateService.getInstance(context);
		this.listener = listener;
	}

	public void setListener(LoginAccountListener listener) {
		this.listener = listener;
		if (listener != null) {
			if (getStatus().equals(Status.PENDING) || getStatus().equals(Status.RUNNING))
				listener.startLoginProcess();
			else if (getStatus().equals(Status.FINISHED)) {
				// On replay only the presence of a server user decides the outcome, and errorLogin
				// gets null rather than the stored error.
				if (user == null)
					listener.errorLogin(null);
				else
					listener.successLogin(user);
			}
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result;
		try {
			user = networkMS.getAccount(login, password);
			// The local save's result decides success, so a valid login that fails to save still
			// reports errorLogin.
			result = authService.updateAccount(user);

		} catch (AbstractAuthentificateException e) {
			error = e;
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result != null) {
			if (result) {
				if (listener != null)
					listener.successLogin(user);
			} else {
				if (listener != null)
					listener.errorLogin(error);
				// Runs on the main thread as Toast requires, and shows even when no listener is
				// attached.
				Toast.makeText(context, R.string.error_login, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (listener != null)
				listener.errorLogin(null);
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// No null check here, so a listener must be set before execute() or this throws
		// NullPointerException.
		listener.startLoginProcess();
	}

	public static interface LoginAccountListener {
		public void successLogin(User user);

		public void errorLogin(AbstractAuthentificateException exception);

		public void startLoginProcess();
	}
}
