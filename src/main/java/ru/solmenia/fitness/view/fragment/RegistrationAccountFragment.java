/*
 * Runs the registration dialog: it validates login, password, repeated password and name locally,
 * then starts a Registrator and reacts to its callbacks. lContext, accountManager, networkMS and
 * listener are not declared here and come from AccountDialog. Control goes from the register
 * button through onRegistrationClick to Registrator, which calls back startLoginProcess, then
 * successLogin or errorLogin. The progress dialog and the registrator field are shared across
 * these callbacks, and both are cleared when registration finishes either way. The dialog can also
 * be left through skip, which notifies the listener, or by switching to the login dialog.
 */
package ru.solmenia.fitness.view.fragment;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.user.User;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;
import ru.solmenia.fitness.impl.services.executor.RegistrationAccountListener;
import ru.solmenia.fitness.impl.services.executor.Registrator;
import ru.solmenia.fitness.impl.utils.AccountUtils;
import ru.solmenia.fitness.impl.utils.ServerErrorHolder;
import ru.solmenia.fitness.view.BackupActivity;
import ru.obnolio.utilcommons.StringUtils;

public class RegistrationAccountFragment extends AccountDialog implements RegistrationAccountListener {
	
	public final static String ACCOUNT_PARAM = "account"; 
	
	private EditText loginET;
	private EditText passwordET;
	private EditText passwordRepeatET;
	private EditText nameET;
	
	private TextView loginError;
	private TextView passwordError;
	private TextView passwordRepeatError;
	private TextView nameError;
	
	/**
	 * Error labels keyed by form field; only their values are used, so that breakErrors can reset
	 * all of them in one pass.
	 */
	private Map<String, TextView> errorLabels = new HashMap<String, TextView>();
	
	private ProgressDialog registrationProgressDialog;
	
	private Registrator registrator;
	
	public static RegistrationAccountFragment getInstance() {
		RegistrationAccountFragment fragment = new RegistrationAccountFragment();
		return fragment;
	}
	
	/**
	 * Shows a known server error under the field it concerns: LOGIN_ALREADY_EXIST goes under login
	 * and PASSWORD_IS_SHORT under password. Any other code, a null code or a null exception goes
	 * to showServerError. Label changes go through View.post so they run on the UI thread. The
	 * progress dialog and registrator are dropped afterwards so a new attempt starts fresh.
	 */
	@Override
		public void errorLogin(SynchronizeServerException e) {
			if (e != null && e.getErrorCode() != null) {
				if (e.getErrorCode().equals(ServerErrorHolder.LOGIN_ALREADY_EXIST.getErrorCode())) {
					loginError.post(new Runnable() {
						
						@Override
						public void run() {
							loginError.setText(R.string.login_already_exist);
							loginError.setVisibility(View.VISIBLE);
						}
					});
				} else if (e.getErrorCode().equals(ServerErrorHolder.PASSWORD_IS_SHORT.getErrorCode())) {
					passwordError.post(new Runnable() {
						
						@Override
						public void run() {
							passwordError.setText(R.string.password_is_short);
							passwordError.setVisibility(View.VISIBLE);
						}
					});
				} else {
					showServerError(e);
				}
			} else {
				showServerError(e);
			}
			if (registrationProgressDialog != null && registrationProgressDialog.isShowing()) {
				registrationProgressDialog.dismiss();
			}
			registrationProgressDialog = null;
			registrator = null;
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(getString(R.string.registration_title));
		
		View view = inflater.inflate(R.layout.registration_layout, container, false);
		
		loginET = (EditText)view.findViewById(R.id.login);
		loginError = (TextView)view.findViewById(R.id.login_error);
		errorLabels.put("login", loginError);
		
		
		// If an account is already set up, the user gets a toast and the dialog is dismissed,
		// though the rest of the view is still built and returned. Otherwise the login is
		// prefilled with the name of the first "com.google" account, if there is one.
		Account account = AccountUtils.getAccount(getActivity(), lContext, accountManager);
		if (account == null) {
			Account[] accounts = accountManager.getAccountsByType("com.google");
			if (accounts.length != 0) {
				account = accounts[0];
				loginET.setText(account.name);
			}
		} else {
			Toast.makeText(getActivity(), R.string.account_exist_error, Toast.LENGTH_LONG).show();
			dismiss();
		}
			
		
		passwordET = (EditText)view.findViewById(R.id.password);
		passwordError = (TextView)view.findViewById(R.id.password_error);
		errorLabels.put("password", passwordError);
		
		passwordRepeatET = (EditText)view.findViewById(R.id.password_repeat);
		passwordRepeatError = (TextView)view.findViewById(R.id.password_repeat_error);
		errorLabels.put("repeatPassword", passwordRepeatError);
		
		nameET = (EditText)view.findViewById(R.id.name);
		nameError = (TextView)view.findViewById(R.id.name_error);
		errorLabels.put("name", nameError);
		
		Button skipBtn = (Button)view.findViewById(R.id.skipBtn);
		skipBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSkipClick(v);
			}
		});
		
		Button registrationBtn = (Button)view.findViewById(R.id.registerBtn);
		registrationBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onRegistrationClick(v);
			}
		});
		
		// Closes this dialog and opens the login dialog instead. It passes the host activity as
		// the login dialog's listener only when that activity is a BackupActivity.
		View loginBtn = view.findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RegistrationAccountFragment.this.dismiss();
				
				LoginAccountFragment loginFragment = LoginAccountFragment.getInstance();
				if (getActivity() != null && getActivity() instanceof BackupActivity) {
					loginFragment.setListener((BackupActivity)getActivity());
				}
				loginFragment.show(getFragmentManager(), "login_fragment");
			}
		});
		
		return view;
	}
	
	/**
	 * Dismisses any progress dialog still showing, so it does not outlive the view it was created
	 * for.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (registrationProgressDialog != null && registrationProgressDialog.isShowing()) {
			registrationProgressDialog.dismiss();
		}
		registrationProgressDialog = null;
	}
	
	/**
	 * Runs every check, not just the first that fails, so each field can show its own error at
	 * once; a Registrator starts only if all checks pass.
	 */
	public void onRegistrationClick(View view) {
		boolean correct = true;
		breakErrors();
		
		String login = loginET.getText().toString();
		if (StringUtils.isEmpty(login)) {
			correct = false;
			loginError.setText(R.string.empty_field_error);
			loginError.setVisibility(View.VISIBLE);
		}
		// Only letters, digits, @, _, dot and hyphen are allowed, at least one character long. An
		// empty login fails this check too, so its symbol message replaces the empty-field one.
		if (!login.matches("^[A-Za-z0-9@_\\.-]+$")) {
			correct = false;
			loginError.setText(R.string.not_correct_simbols);
			loginError.setVisibility(View.VISIBLE);
		}
		String password = passwordET.getText().toString();
		if (StringUtils.isEmpty(password)) {
			correct = false;
			passwordError.setText(R.string.empty_field_error);
			passwordError.setVisibility(View.VISIBLE);
		}
		String passwordRepeat = passwordRepeatET.getText().toString();
		if (StringUtils.isEmpty(passwordRepeat)) {
			correct = false;
			passwordRepeatError.setText(R.string.empty_field_error);
			passwordRepeatError.setVisibility(View.VISIBLE);
		}
		if (!StringUtils.isEmpty(password) && !StringUtils.isEmpty(passwordRepeat) && !password.equals(passwordRepeat)) {
			correct = false;
			passwordRepeatError.setText(R.string.passwords_do_not_match_error);
			passwordRepeatError.setVisibility(View.VISIBLE);
		}
		// The length check runs only when all earlier checks passed, so only one password error
		// shows. With "abcd" typed twice it reports a short password; with "abc" and "abd" it
		// reports only the mismatch.
		if (correct && password.length() < 5) {
			correct = false;
			passwordError.setText(R.string.password_is_short);
			passwordError.setVisibility(View.VISIBLE);
		}
		String name = nameET.getText().toString();
		if (StringUtils.isEmpty(name)) {
			correct = false;
			nameError.setText(R.string.empty_field_error);
			nameError.setVisibility(View.VISIBLE);
		}
		if (correct) {
			registrator = new Registrator(login, password, name, networkMS, getActivity(), accountManager, this);
			registrator.execute();
		}
	}
	
	/**
	 * Sets this fragment as the pending Registrator's listener again, so its callbacks reach the
	 * current fragment after a pause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (registrator != null) {
			registrator.setListener(this);
		}
	}

	public void onSkipClick(View view) {
		if (listener != null) {
			listener.skipGetAccount();
		}
		dismiss();
	}

	/**
	 * Shows a spinner that cannot be cancelled until successLogin or errorLogin dismisses it.
	 */
	@Override
	public void startLoginProcess() {
		registrationProgressDialog = new ProgressDialog(getActivity());
		registrationProgressDialog.setMessage(getString(R.string.registration_process_text));
		registrationProgressDialog.setCancelable(false);
		registrationProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		registrationProgressDialog.setIndeterminate(true);
		registrationProgressDialog.show();
	}

	/**
	 * Stores the new user, login, display name and account in lContext. The token expiry is set to
	 * the current time in milliseconds. It then clears the registration state, tells the listener
	 * and closes the dialog.
	 */
	@Override
	public void successLogin(Account account, User user) {
		lContext.setSyncronizeAccountName(user.getName());
		lContext.setSynchronizeLogin(user.getEmail());
		lContext.setUser(user);
		lContext.setAuthToken("");
		lContext.setExpiryTokenDate(new Date().getTime());
		lContext.setAccount(account);
		
		if (registrationProgressDialog != null && registrationProgressDialog.isShowing()) {
			registrationProgressDialog.dismiss();
		}
		registrationProgressDialog = null;
		registrator = null;
		if (listener != null) {
			listener.successGetAccount();
		}
		dismiss();
	}

	/**
	 * Shows the error text under the login field. If there is no message, it falls back to the
	 * platform's generic alert title string.
	 */
	private void showServerError(SynchronizeServerException e) {
		final String message = e != null && e.getMessage() != null ? e.getMessage() : null;
		loginError.post(new Runnable() {
			
			@Override
			public void run() {
				if (message != null) {
					loginError.setText(message);
				} else {
					loginError.setText(android.R.string.dialog_alert_title);
				}
				loginError.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * INVISIBLE rather than GONE keeps each label's space, so the form layout does not shift
	 * between attempts.
	 */
	private void breakErrors() {
		for (String param : errorLabels.keySet()) {
			TextView tv = errorLabels.get(param);
			tv.setText("");
			tv.setVisibility(View.INVISIBLE);
		}
	}
	
}
