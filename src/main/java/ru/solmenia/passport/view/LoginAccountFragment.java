/*
 * Login dialog that asks for a login and password and authenticates them with a Logginner task.
 * When no user is signed in, the login field is prefilled with the default email; otherwise it
 * shows a toast and closes at once. The fields are validated locally before the task starts.
 * Server error codes are mapped to messages under the matching field. Success reports
 * successGetAccount, Skip reports skipGetAccount, and both close the dialog.
 */
package ru.solmenia.passport.view;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import ru.solmenia.passport.R;
import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.exception.AbstractAuthentificateException;
import ru.solmenia.passport.exception.PassportServerException;
import ru.solmenia.passport.executor.Logginner;
import ru.solmenia.passport.utils.ServerErrorHolder;
import ru.obnolio.utilcommons.StringUtils;

public class LoginAccountFragment extends AccountDialog implements Logginner.LoginAccountListener {

    public static final String ACCOUNT_PARAM = "account";

    private EditText loginET;
    private EditText passwordET;

    private TextView loginError;
    private TextView passwordError;

    private ProgressDialog loginProgressDialog;

    /**
     * Non-null while a login request is pending; onResume re-attaches it after recreation, and
     * both result callbacks clear it.
     */
    private Logginner logginner;




    /**
     * Keyed error labels for breakErrors, filled in onCreateView under "login" and "password".
     */
    private Map<String, TextView> errorLabels = new HashMap<>();

    public static LoginAccountFragment getInstance() {
        LoginAccountFragment fragment = new LoginAccountFragment();
        return fragment;
    }

    @Override
    public void errorLogin(final AbstractAuthentificateException ex) {
        // Only a PassportServerException with a code gets a message. Each message is posted to its
        // label's view so it runs on the UI thread. Any other exception, or an unmatched code,
        // only closes the spinner.
        if (ex instanceof PassportServerException) {
            final PassportServerException oex = (PassportServerException) ex;
            if (ex != null && oex.getErrorCode() != null) {
                // An unknown user and a locked account both report under the login field; a wrong
                // password reports under the password field.
                if (oex.getErrorCode().equals(ServerErrorHolder.USER_NOT_FOUND.getErrorCode())) {

                    loginError.post(new Runnable() {
                        @Override
                        public void run() {
                            loginError.setText(R.string.error_user_not_found);
                            loginError.setVisibility(View.VISIBLE);
                        }
                    });

                } else if (oex.getErrorCode().equals(ServerErrorHolder.PASSWORD_INCORRECT.getErrorCode())) {
                    passwordError.post(new Runnable() {
                        @Override
                        public void run() {
                            passwordError.setText(R.string.error_password_invalid);
                            passwordError.setVisibility(View.VISIBLE);
                        }
                    });
                   
                } else if (oex.getErrorCode().equals(ServerErrorHolder.USER_IS_LOCKED.getErrorCode())) {
                    loginError.post(new Runnable() {
                        @Override
                        public void run() {
                            loginError.setText(R.string.error_account_locked);
                            loginError.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }

        // Runs for every error, so the spinner is always closed and the task is cleared even when
        // no message is shown.
        if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
            loginProgressDialog.dismiss();
        }
        loginProgressDialog = null;
        logginner = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(getString(R.string.enter_account_title));
        View view = inflater.inflate(R.layout.login_account_layout, container, false);

        loginET = (EditText) view.findViewById(R.id.login);

        loginError = (TextView) view.findViewById(R.id.login_error); 
        errorLabels.put("login", loginError);

        // With no signed-in user, the default email is prefilled and selected when it is
        // non-empty, so typing replaces it.
        if (authService.getUser() == null) {
            String defEmail = authService.getDefaultEmail();
            loginET.setText(defEmail);

            if (!StringUtils.isEmpty(defEmail)) {
                loginET.setSelection(0, defEmail.length());
            }
        } else {
            // A user already exists, so the dialog closes at once; the rest of the view is still
            // built and returned.
            Toast.makeText(getActivity(), R.string.error_account_exist, Toast.LENGTH_LONG).show();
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
        super.onDestroyView();
        // The spinner is closed and dropped with the view, so a later callback skips the
        // dismissal.
        if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
            loginProgressDialog.dismiss();
        }
        loginProgressDialog = null;
    }

    public void onLoginClick(View view) {

        boolean correct = true;
        breakErrors();

        String login = loginET.getText().toString();

        if (StringUtils.isEmpty(login)) {
            correct = false;
            loginError.setText(R.string.error_empty_field);
            loginError.setVisibility(View.VISIBLE);
        }
        // The pattern allows only Latin letters, digits and the characters @, _, . and -, with at
        // least one character. An empty login therefore fails here too, and this message replaces
        // the empty-field one; for example, "john doe" fails because of the space.
        if (!login.matches("^[A-Za-z0-9@_\\.-]+$")) {
            correct = false;
            loginError.setText(R.string.error_not_correct_simbols);
            loginError.setVisibility(View.VISIBLE);
        }

        String password = passwordET.getText().toString();
        if (StringUtils.isEmpty(password)) {
            correct = false;
            passwordError.setText(R.string.error_empty_field);
            passwordError.setVisibility(View.VISIBLE);
        }
        // Length is checked only if every earlier check passed. For example, a valid login with
        // the password "1234" has length 4, which is under 5, so the short-password message shows.
        if (correct) {
            if (password.length() < 5) {
                correct = false;
                passwordError.setText(R.string.error_password_is_short);
                passwordError.setVisibility(View.VISIBLE);
            }
        }
        if (correct) {
            // The task gets the activity as context and this fragment as listener.
            logginner = new Logginner(login, password, getActivity(), this);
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
        // The listener is optional; the dialog closes whether or not one is set.
        if (listener != null) {
            listener.skipGetAccount();
        }
        this.dismiss();
    }

    @Override
    public void startLoginProcess() {
        loginProgressDialog = new ProgressDialog(this.getActivity());
        loginProgressDialog.setMessage(getString(R.string.login_process_text));
        loginProgressDialog.setCancelable(false);
        loginProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loginProgressDialog.setIndeterminate(true);
        loginProgressDialog.show();
    }

    @Override
    public void successLogin(User user) {
        // Clears the spinner and task before notifying, then closes the dialog after the listener
        // returns.
        if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
            loginProgressDialog.dismiss();
        }
        loginProgressDialog = null;
        logginner = null;

        if (listener != null) {
            listener.successGetAccount();
        }
        this.dismiss();
    }

    /**
     * Empties every registered label and sets it INVISIBLE, which keeps its layout space.
     */
    private void breakErrors() {
        for (String param : errorLabels.keySet()) {
            TextView tv = errorLabels.get(param);
            tv.setText("");
            tv.setVisibility(View.INVISIBLE);
        }
    }
}
