/*
 * Login dialog that signs an existing user into the app. When the view is built, it closes at once
 * if an app account already exists; otherwise it pre-fills the login with the first Google account
 * on the device. The login button checks the fields locally and starts a Logginner task with this
 * fragment as its LoginAccountListener. startLoginProcess shows a spinner, errorLogin maps the
 * server error code to a field label, and successLogin stores the account and user in LocalContext
 * before closing. The retained fragment keeps the task across recreation and reattaches in
 * onResume.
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
import ru.solmenia.fitness.impl.services.executor.Logginner;
import ru.solmenia.fitness.impl.services.executor.LoginAccountListener;
import ru.solmenia.fitness.impl.utils.AccountUtils;
import ru.solmenia.fitness.impl.utils.ServerErrorHolder;
import ru.obnolio.utilcommons.StringUtils;

public class LoginAccountFragment extends AccountDialog implements LoginAccountListener {
    public static final String ACCOUNT_PARAM = "account";


    /**
     * Maps each field name to its error label so breakErrors can clear them all before a new
     * validation pass.
     */
    private Map<String, TextView> errorLabels = new HashMap<>();
    private EditText loginET;
    private EditText passwordET;
    private ProgressDialog loginProgressDialog;
    private Logginner logginner;
    private TextView loginError;
    private TextView passwordError;

    public static LoginAccountFragment getInstance() {
        LoginAccountFragment fragment = new LoginAccountFragment();
        return fragment;
    }

    @Override
    public void errorLogin(SynchronizeServerException e) {
        // A null exception or error code, or a code not matched below, shows no field message; the
        // spinner is still closed.
        if (e != null) {
            if (e.getErrorCode() != null) {
                // User-not-found and locked accounts are reported on the login label, a wrong
                // password on the password label.
                if (e.getErrorCode().equals(ServerErrorHolder.USER_NOT_FOUND.getErrorCode())) {
                    // Label updates are posted to the view, so this callback may arrive from a
                    // background thread.
                    loginError.post(new Runnable() {
                        @Override
                        public void run() {
                            loginError.setText(R.string.user_not_found);
                            loginError.setVisibility(View.VISIBLE);
                        }
                    });
                } else if (e.getErrorCode().equals(ServerErrorHolder.PASSWORD_INCORRECT.getErrorCode())) {
                    passwordError.post(new Runnable() {
                        @Override
                        public void run() {
                            passwordError.setText(R.string.password_invalid);
                            passwordError.setVisibility(View.VISIBLE);
                        }
                    });
                } else if (e.getErrorCode().equals(ServerErrorHolder.USER_IS_LOCKED.getErrorCode())) {
                    loginError.post(new Runnable() {
                        @Override
                        public void run() {
                            loginError.setText(R.string.account_locked_error);
                            loginError.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
        if (loginProgressDialog != null) {
            if (loginProgressDialog.isShowing()) {
                loginProgressDialog.dismiss();
            }
        }
        loginProgressDialog = null;
        // Clearing the task lets onResume skip reattaching and allows a fresh attempt.
        logginner = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.enter_account_title));
        View view = inflater.inflate(R.layout.login_account_layout, container, false);
        loginET = (EditText) view.findViewById(R.id.login);
        loginError = (TextView) view.findViewById(R.id.login_error);
        errorLabels.put("login", loginError);
        // An existing app account, found through LocalContext or the account manager, means login
        // is not needed, so the dialog shows a toast and closes.
        if (AccountUtils.getAccount(getActivity(), lContext, accountManager) == null) {
            Account[] accounts = accountManager.getAccountsByType("com.google");
            if(accounts.length != 0) {
                Account account = accounts[0];
                loginET.setText(account.name);
                // The whole pre-filled name is selected so typing replaces it.
                loginET.setSelection(0, account.name.length());
            }
        } else {
            Toast.makeText(getActivity(), R.string.account_exist_error, Toast.LENGTH_LONG).show();
            this.dismiss();
        }
        passwordET = (EditText) view.findViewById(R.id.password);
        passwordError = (TextView) view.findViewById(R.id.password_error);
        errorLabels.put("password", passwordError);
        Button skipBtn = (Button) view.findViewById(R.id.skipBtn);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipClick(v);
            }
        });
        Button loginBtn = (Button) view.findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick(v);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Only the spinner is dropped here; logginner is kept so onResume can attach the recreated
        // fragment to a task still running.
        super.onDestroyView();
        if (loginProgressDialog != null) {
            if (loginProgressDialog.isShowing()) {
                loginProgressDialog.dismiss();
            }
        }
        loginProgressDialog = null;
    }

    public void onLoginClick(View view) {
        boolean isCorrect = true;
        // All error labels are cleared first so only messages from this pass remain visible.
        breakErrors();
        String login = loginET.getText().toString();
        if (StringUtils.isEmpty(login)) {
            isCorrect = false;
            loginError.setText(R.string.empty_field_error);
            loginError.setVisibility(View.VISIBLE);
        }
        // The login must be one or more ASCII letters, digits, @, _, . or -; for example
        // a.b-c@mail passes, while "john doe" fails on the space. An empty login fails this check
        // too, so its message replaces the empty-field one.
        if (!login.matches("^[A-Za-z0-9@_\\.-]+$")) {
            isCorrect = false;
            loginError.setText(R.string.not_correct_simbols);
            loginError.setVisibility(View.VISIBLE);
        }
        String password = passwordET.getText().toString();
        if (StringUtils.isEmpty(password)) {
            isCorrect = false;
            passwordError.setText(R.string.empty_field_error);
            passwordError.setVisibility(View.VISIBLE);
        }
        // Length is checked only when every earlier check passed, so at most one password message
        // shows; for example "abcd" gives the too-short message and "abcde" passes.
        if (isCorrect) {
            if (password.length() < 5) {
                isCorrect = false;
                passwordError.setText(R.string.password_is_short);
                passwordError.setVisibility(View.VISIBLE);
            }
        }
        if (isCorrect) {
            // The task is kept in a field so onResume and the callbacks can reach it.
            logginner = new Logginner(login, password, networkMS, getActivity(), accountManager, this);
            logginner.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (logginner != null) {
            logginner.setListener(this);
        }
    }

    public void onSkipClick(View view) {
        if (this.listener != null) {
            listener.skipGetAccount();
        }
        this.dismiss();
    }

    @Override
    public void startLoginProcess() {
        loginProgressDialog = new ProgressDialog(getActivity());
        loginProgressDialog.setMessage(getString(R.string.login_process_text));
        loginProgressDialog.setCancelable(false);
        loginProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loginProgressDialog.setIndeterminate(true);
        loginProgressDialog.show();
    }

    @Override
    public void successLogin(Account account, User user) {
        // The account name and login come from the returned user, the auth token is reset to an
        // empty string, and the expiry date is set to the current time in milliseconds.
        lContext.setSyncronizeAccountName(user.getName());
        lContext.setSynchronizeLogin(user.getEmail());
        lContext.setUser(user);
        lContext.setAuthToken("");
        lContext.setExpiryTokenDate(new Date().getTime());
        lContext.setAccount(account);
        if (loginProgressDialog != null) {
            if (loginProgressDialog.isShowing()) {
                loginProgressDialog.dismiss();
            }
        }
        loginProgressDialog = null;
        logginner = null;
        if (listener != null) {
            listener.successGetAccount();
        }
        this.dismiss();
    }

    private void breakErrors() {
        for (String param : errorLabels.keySet()) {
            TextView tv = errorLabels.get(param);
            tv.setText("");
            tv.setVisibility(View.INVISIBLE);
        }
    }
}
