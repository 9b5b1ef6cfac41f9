/*
 * AsyncTask that creates a new account from a login, password and name, then stores the returned
 * user locally. doInBackground keeps any authentication failure in exception. On the main thread,
 * onPostExecute passes that exception to errorRegistration and shows an error Toast, or calls
 * successRegistration when the save returned true. setListener replays the state to a listener
 * attached after creation, with a null exception on replay.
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

public class Registrator extends AsyncTask<Void, Void, Boolean> {

	private String login;
	private String password;
	private String name;
	private User user;
	private AuthNetworkManagementService networkMS;
	private Context context;
	private AuthentificateService authService;

	private RegistrationAccountListener listener;
	private AbstractAuthentificateException exception;



	public Registrator(String login, String password, String name, Context context, RegistrationAccountListener listener) {
		this.login = login;
		this.password = password;
		this.name = name;
		this.networkMS = AuthNetworkManagementService.getInstance();
		this.context = context;
		this.authService = AuthentificateService.getInstance(context);
		this.listener = listener;
	}

	public void setListener(RegistrationAccountListener listener) {
		this.listener = listener;
		if (listener != null) {
			if (getStatus().equals(Status.PENDING) || getStatus().equals(Status.RUNNING))
				listener.startRegistrationProcess();
			else if (getStatus().equals(Status.FINISHED)) {
				// On replay only the presence of a server user decides the outcome, not the local
				// save result.
				if (user == null)
					listener.errorRegistration(null);
				else
					listener.successRegistration(user);
			}
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result;
		try {
			user = networkMS.registrationUser(login, password, name);
			// The local save decides success, so an account created on the server that fails to
			// save is still reported as an error.
			result = authService.updateAccount(user);

		} catch (AbstractAuthentificateException e) {
			exception = e;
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
					listener.successRegistration(user);
			} else {
				if (listener != null)
					listener.errorRegistration(exception);
				// Shown on the main thread for every false result, even when no listener is
				// attached.
				Toast.makeText(context, R.string.error_make_account, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (listener != null)
				listener.errorRegistration(null);
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// No null check here, so a listener must be set before execute() or this throws
		// NullPointerException.
		listener.startRegistrationProcess();
	}

	public static interface RegistrationAccountListener {
		public void successRegistration(User user);

		public void errorRegistration(AbstractAuthentificateException exception);

		public void startRegistrationProcess();
	}
}
