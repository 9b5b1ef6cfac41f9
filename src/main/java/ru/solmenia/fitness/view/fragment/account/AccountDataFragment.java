/*
 * Lets the user set a new password: the form is checked locally, then an AccountUpdater sends the
 * change and reports back through the listener callbacks this fragment implements. If the update
 * fails because the token is not found, the stored token expiry is moved into the past and the
 * update is retried. If the token is rejected, a PasswordChecker runs, and its success starts a
 * new update. The fields accountUpdater and passwordChecker hold the running tasks and are cleared
 * when each one ends; whether passwordChecker is null decides if errorUpdate shows the failure
 * toast or dismisses the dialog. Callbacks post view changes through runOnUiThread, except
 * startUpdateProcess, which builds its dialog on the calling thread.
 */
package ru.solmenia.fitness.view.fragment.account;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;
import ru.solmenia.fitness.impl.services.executor.AccountUpdateListener;
import ru.solmenia.fitness.impl.services.executor.AccountUpdater;
import ru.solmenia.fitness.impl.services.executor.PasswordCheckListener;
import ru.solmenia.fitness.impl.services.executor.PasswordChecker;
import ru.solmenia.fitness.impl.utils.ServerErrorHolder;
import ru.obnolio.utilcommons.StringUtils;

public class AccountDataFragment extends Fragment implements AccountUpdateListener, PasswordCheckListener {

	/**
	 * Takes no arguments; every instance starts empty and gets its services in onCreate.
	 */
	public static AccountDataFragment getInstance() {
		AccountDataFragment fragment = new AccountDataFragment();
		return fragment;
	}
	
	private LocalContext lContext;
	private NetworkManagementService networkMS;
	private AccountManager accountManager;
	/**
	 * Maps a field key to its error label so breakErrors can reset all labels in one loop; it is
	 * filled in onCreateView.
	 */
	private Map<String, TextView> errorLabels;
	
	private EditText passwordET;
	private EditText passwordRepeatET;
	
	private TextView passwordError;
	private TextView passwordRepeatError;
	
	
	private ProgressDialog progressDialog;
	
	/**
	 * Each of these holds the task in flight, or null when none is; errorUpdate reads
	 * passwordChecker to tell whether a check is still pending.
	 */
	private PasswordChecker passwordChecker;
	private AccountUpdater accountUpdater;
	
	public AccountDataFragment() {
		errorLabels = new HashMap<String, TextView>();
	}
	
	@Override
	public void errorPassword(SynchronizeServerException exc) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(getActivity(), R.string.change_account_fail, Toast.LENGTH_LONG).show();
			}
		});
		// Clearing the checker lets a later errorUpdate treat no check as pending and show its own
		// toast.
		passwordChecker = null;
	}
	
	@Override
	public void errorUpdate(SynchronizeServerException exc) {
		// Cleared first so the retry branches below can assign a new updater.
		accountUpdater = null;
		// While a password check is pending the dialog stays on screen for it.
		if (passwordChecker == null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			});
		}
		if (exc != null && exc.getErrorCode() != null) {
			if (exc.getErrorCode().equals(ServerErrorHolder.TOKEN_NOT_FOUND.getErrorCode())) {
				// Puts the expiry one second before now, for example 1000 ms behind the current
				// time, before retrying with the text now in the password field.
				lContext.setExpiryTokenDate(new Date().getTime() - 1000L);
				accountUpdater = new AccountUpdater(passwordET.getText().toString(), lContext, accountManager, networkMS, this);
				accountUpdater.execute();  
			} else if (exc.getErrorCode().equals(ServerErrorHolder.PASSWORD_IS_SHORT.getErrorCode())) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						passwordError.setText(R.string.password_is_short);
						passwordError.setVisibility(TextView.VISIBLE);
					}
				});					
			} else if (exc.getErrorCode().equals(ServerErrorHolder.USER_IS_LOCKED.getErrorCode())) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), R.string.account_locked_error, Toast.LENGTH_LONG).show();
					}						
				});
			} else if (exc.getErrorCode().equals(ServerErrorHolder.TOKEN_INCORRECT.getErrorCode())) {
				// Checks the entered password; on success, successPassword starts a fresh update.
				passwordChecker = new PasswordChecker(passwordET.getText().toString(), networkMS, lContext, accountManager, this);
				passwordChecker.execute();
			} else if (passwordChecker == null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), R.string.change_account_fail, Toast.LENGTH_LONG).show();
					}
				});
			}
		} else {
			if (passwordChecker == null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), R.string.change_account_fail, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FactoryService fs = FactoryService.getInstance(getActivity());
		lContext = fs.getContext();
		networkMS = fs.getNetworkMS();
		accountManager = AccountManager.get(getActivity());
		// Retaining the instance across configuration changes keeps the task fields alive, and
		// onResume then makes this fragment their listener again.
		setRetainInstance(true);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.update_account_layout, container, false);
		
		passwordET = (EditText)view.findViewById(R.id.password);
		passwordError = (TextView)view.findViewById(R.id.password_error);
		// Views are re-created on each onCreateView call, so put replaces the label stored under
		// the same key.
		errorLabels.put("password", passwordError);
		
		passwordRepeatET = (EditText)view.findViewById(R.id.password_repeat);
		passwordRepeatError = (TextView)view.findViewById(R.id.password_repeat_error);
		errorLabels.put("repeatPassword", passwordRepeatError);
		
		Button updateOnServerBtn = (Button)view.findViewById(R.id.updateAccountOnServerBtn);
		
		updateOnServerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUpdateAccountOnServerClick(v);
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(accountUpdater != null) {
			accountUpdater.setListener(this);
		}
		if (passwordChecker != null) {
			passwordChecker.setListener(this);
		}
	}
	
	/**
	 * Empty fields mark their own labels, and the match check runs only when both are filled. The
	 * length rule runs only after those pass: "abcd"/"abcd" gives the short-password error, while
	 * "abcde"/"abcde" starts the update.
	 */
	public void onUpdateAccountOnServerClick(View view) {
		boolean correct = true;
		// Clears messages left from a previous attempt before new ones are set.
		breakErrors();
		String password = passwordET.getText().toString();
		if (StringUtils.isEmpty(password)) {
			correct = false;
			passwordError.setText(R.string.empty_field_error);
			passwordError.setVisibility(TextView.VISIBLE);
		}
		String passwordRepeat = passwordRepeatET.getText().toString();
		if (StringUtils.isEmpty(passwordRepeat)) {
			correct = false;
			passwordRepeatError.setText(R.string.empty_field_error);
			passwordRepeatError.setVisibility(TextView.VISIBLE);
		}
		if (!StringUtils.isEmpty(password) && !StringUtils.isEmpty(passwordRepeat) && !password.equals(passwordRepeat)) {
			correct = false;
			passwordRepeatError.setText(R.string.passwords_do_not_match_error);
			passwordRepeatError.setVisibility(TextView.VISIBLE);
		}
		if (correct) {
			if (password.length() < 5) {
				correct = false;
				passwordError.setText(R.string.password_is_short);
				passwordError.setVisibility(TextView.VISIBLE);
			}
		}
		
		if(correct) {
			accountUpdater = new AccountUpdater(password , lContext, accountManager, networkMS, this);
			accountUpdater.execute();
		}
	}
	
	@Override
	public void startCheckPasswordProcess() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.wait_do_synchronization));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();				
			}
		});
	}
	
	@Override
	public void startUpdateProcess() {
		// Runs on whatever thread invokes the callback, unlike startCheckPasswordProcess.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.wait_do_synchronization));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}
		
	
	@Override
	public void successPassword(User user) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Dropping the dismissed dialog lets the next start callback create a fresh one.
				progressDialog = null;			
			}
		});
		passwordChecker = null;
		// The retry reads the field's current text rather than a saved copy of the password from
		// the first attempt.
		accountUpdater = new AccountUpdater(passwordET.getText().toString(), lContext, accountManager, networkMS, this);
		accountUpdater.execute();  
	}
	
	@Override
	public void successUpdate(User user) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;	
				Toast.makeText(getActivity(), R.string.change_account_success, Toast.LENGTH_SHORT).show();
			}
		});
		accountUpdater = null;
	}
	
	private void breakErrors() {
		// Empties every registered label and hides it with INVISIBLE, which keeps its layout
		// space.
		for (String param : errorLabels.keySet()) {
			TextView tv = errorLabels.get(param);
			tv.setText("");
			tv.setVisibility(TextView.INVISIBLE);
		}
	}
	
}
