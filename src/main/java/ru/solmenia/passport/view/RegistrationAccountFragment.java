/*
 * Shows a registration dialog that collects login, password, repeated password and name, checks
 * them locally, then starts a Registrator whose outcome comes back through the listener callbacks
 * this class implements. errorLabels maps field keys to their error TextViews, so breakErrors can
 * reset every label before each validation pass. Server error codes for an existing login or a
 * short password appear on the matching label. On success, the inherited listener is notified and
 * the dialog closes. The progress dialog and registrator reference are cleared after either result
 * and when the view is destroyed.
 */
package ru.solmenia.passport.view;

import android.app.Dialog;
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
import java.util.Set;

import ru.solmenia.passport.R;
import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.exception.AbstractAuthentificateException;
import ru.solmenia.passport.exception.PassportServerException;
import ru.solmenia.passport.executor.Registrator;
import ru.solmenia.passport.utils.ServerErrorHolder;
import ru.obnolio.utilcommons.StringUtils;

public class RegistrationAccountFragment extends AccountDialog implements Registrator.RegistrationAccountListener {

    /**
     * Creates a fresh instance on each call, with no arguments bundle attached.
     */
    public static RegistrationAccountFragment getInstance() {
        RegistrationAccountFragment instance = new RegistrationAccountFragment();
        return instance;
    }

    private EditText loginET, passwordET, passwordRepeatET, nameET;

    private TextView loginError, passwordError, passwordRepeatError, nameError;

    private ProgressDialog registrationProgressDialog;

    public static final String ACCOUNT_PARAM = "account";

    /**
     * Keys are "login", "password", "repeatPassword" and "name", filled in onCreateView, so
     * breakErrors clears nothing before the view exists.
     */
    private Map<String, TextView> errorLabels = new HashMap<>();

    /**
     * Holds the registration task started by the last valid click, so onResume can re-attach this
     * fragment as its listener; it is set to null once a result arrives.
     */
    private Registrator registrator;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.setTitle(getString(R.string.registration_title));
        View v = inflater.inflate(R.layout.registration_layout, container, false);
        loginET = (EditText) v.findViewById(R.id.login);
        loginError = (TextView) v.findViewById(R.id.login_error);
        errorLabels.put("login", loginError);

        // With no signed-in user, the login field is pre-filled with the default email; otherwise
        // a toast is shown and the dialog dismisses itself, though the rest of the view is still
        // built and returned.
        if (authService.getUser() == null) {
            String defEmail = authService.getDefaultEmail();
            loginET.setText(defEmail);
        } else {
            Toast.makeText(getActivity(), R.string.error_account_exist, Toast.LENGTH_LONG).show();
            dismiss();
        }

        passwordET = (EditText) v.findViewById(R.id.password);
        passwordError = (TextView) v.findViewById(R.id.password_error);
        errorLabels.put("password", passwordError);

        passwordRepeatET = (EditText) v.findViewById(R.id.password_repeat);
        passwordRepeatError = (TextView) v.findViewById(R.id.password_repeat_error);
        errorLabels.put("repeatPassword", passwordRepeatError);
        nameET = (EditText) v.findViewById(R.id.name);
        nameError = (TextView) v.findViewById(R.id.name_error);
        errorLabels.put("name", nameError);
        Button skipBtn = (Button) v.findViewById(R.id.skipBtn);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSkipClick(view);
            }
        });
        Button registrationBtn = (Button) v.findViewById(R.id.registerBtn);
        registrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRegistrationClick(view);
            }
        });
        // Closes this dialog before showing the login fragment under the tag "login_fragment".
        View loginBtn = v.findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                LoginAccountFragment loginFragment = LoginAccountFragment.getInstance();
                loginFragment.show(getFragmentManager(), "login_fragment");
            }
        });
        return v;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the spinner from outliving the view; nulling the field makes later
        // callbacks skip it.
        if (registrationProgressDialog != null && registrationProgressDialog.isShowing()) {
            registrationProgressDialog.dismiss();
        }
        registrationProgressDialog = null;
    }

    /**
     * Every check runs instead of stopping at the first failure, so several labels can be visible
     * at once; registration starts only if correct is still true at the end.
     */
    public void onRegistrationClick(View view) {
        boolean correct = true;
        breakErrors();
        String login = loginET.getText().toString();
        if (StringUtils.isEmpty(login)) {
            correct = false;
            loginError.setText(R.string.error_empty_field);
            loginError.setVisibility(View.VISIBLE);
        }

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

        String passwordRepeat = passwordRepeatET.getText().toString();
        if (StringUtils.isEmpty(passwordRepeat)) {
            correct = false;
            passwordRepeatError.setText(R.string.error_empty_field);
            passwordRepeatError.setVisibility(View.VISIBLE);
        }
        // The mismatch check needs both fields non-empty, so an empty field keeps its empty-field
        // message.
        if (!StringUtils.isEmpty(password) && !StringUtils.isEmpty(passwordRepeat)
                && !password.equals(passwordRepeat)) {
            correct = false;
            passwordRepeatError.setText(R.string.error_passwords_do_not_match);
            passwordRepeatError.setVisibility(View.VISIBLE);
        }

        // Length is checked only when everything before it passed, e.g. valid login with "abcd"
        // twice shows the short-password error; "abcde" is the shortest accepted, and name is
        // still checked afterwards.
        if (correct && password.length() < 5) {
            correct = false;
            passwordError.setText(R.string.error_password_is_short);
            passwordError.setVisibility(View.VISIBLE);
        }

        String name = nameET.getText().toString();
        if (StringUtils.isEmpty(name)) {
            correct = false;
            nameError.setText(R.string.error_empty_field);
            nameError.setVisibility(View.VISIBLE);
        }

        if (correct) {
            // Each valid click builds a new Registrator with this fragment as its listener.
            registrator = new Registrator(login, password, name, getActivity(), this);
            registrator.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-attaches this fragment as listener of a pending registration when one is held.
        if (registrator != null) {
            registrator.setListener(this);
        }
    }

    /**
     * The listener may be null; the dialog closes either way.
     */
    public void onSkipClick(View view) {
        if (listener != null) {
            listener.skipGetAccount();
        }

        dismiss();
    }

    @Override
    public void startRegistrationProcess() {
        // Not cancelable, so the spinner stays until errorRegistration, successRegistration or
        // onDestroyView dismisses it.
        registrationProgressDialog = new ProgressDialog(getActivity());
        registrationProgressDialog.setMessage(getString(R.string.registration_process_text));
        registrationProgressDialog.setCancelable(false);
        registrationProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        registrationProgressDialog.setIndeterminate(true);
        registrationProgressDialog.show();
    }

    @Override
    public void errorRegistration(AbstractAuthentificateException exception) {
        // Only PassportServerException codes matching LOGIN_ALREADY_EXIST or PASSWORD_IS_SHORT
        // reach a field label; any other failure just closes the spinner.
        if (exception instanceof PassportServerException) {
            PassportServerException passportException = ((PassportServerException) exception);
            if (exception != null && passportException.getErrorCode() != null) {
                if (passportException.getErrorCode().equals(ServerErrorHolder.LOGIN_ALREADY_EXIST.getErrorCode())) {
                    // Label updates are posted to the view, so they run on the UI thread's queue
                    // whichever thread delivers the callback.
                    loginError.post(new Runnable() {
                        @Override
                        public void run() {
                            loginError.setText(R.string.error_login_already_exist);
                            loginError.setVisibility(View.VISIBLE);
                        }
                    });
                } else if (passportException.getErrorCode().equals(ServerErrorHolder.PASSWORD_IS_SHORT.getErrorCode())) {
                    passwordError.post(new Runnable() {
                        @Override
                        public void run() {
                            passwordError.setText(R.string.error_password_is_short);
                            passwordError.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

        }
        // Cleanup runs for every error; clearing registrator means onResume no longer re-attaches
        // to the finished task.
        if (registrationProgressDialog != null && registrationProgressDialog.isShowing()) {
            registrationProgressDialog.dismiss();
        }
        registrationProgressDialog = null;
        registrator = null;
    }

    @Override
    public void successRegistration(User user) {
        if (registrationProgressDialog != null && registrationProgressDialog.isShowing()) {
            registrationProgressDialog.dismiss();
        }
        registrationProgressDialog = null;
        registrator = null;
        // The listener is told before dismiss so it learns of the account while the dialog still
        // exists.
        if (listener != null) {
            listener.successGetAccount();
        }
        dismiss();
    }

    /**
     * Empties each registered label and makes it INVISIBLE, which keeps its layout space so the
     * form does not shift.
     */
    private void breakErrors() {
        Set<String> paramName = errorLabels.keySet();
        for (String param : paramName) {
            TextView tv = errorLabels.get(param);
            tv.setText("");
            tv.setVisibility(View.INVISIBLE);
        }
    }
}
