/*
 * Lets the user set a new account password and sends it to the server, re-verifying the current
 * password when the server asks for it. A button click validates the two password fields locally
 * and starts an AccountUpdater, whose callbacks show and close a shared spinner. When the update
 * fails, the server error code decides the next step: retry the update, show an inline or toast
 * message, or start a PasswordChecker whose success reruns the update. The accountUpdater and
 * passwordChecker fields are non-null while their task is pending. Because the instance is
 * retained, onResume re-attaches these tasks to the fragment.
 */
package ru.solmenia.passport.view;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import ru.solmenia.passport.executor.AccountUpdater;
import ru.solmenia.passport.executor.PasswordChecker;
import ru.solmenia.passport.service.AuthNetworkManagementService;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.utils.AuthentificateUtils;
import ru.solmenia.passport.utils.ServerErrorHolder;
import ru.obnolio.utilcommons.StringUtils;

public class AccountDataFragment extends Fragment implements AccountUpdater.AccountUpdateListener,
        PasswordChecker.PasswordCheckListener {

    private EditText passwordET;
    private EditText passwordRepeatET;

    private TextView passwordError;
    private TextView passwordRepeatError;

    private AuthentificateService authService;
    private AuthNetworkManagementService networkMS;

    private ProgressDialog progressDialog;

    /**
     * Keyed error labels that breakErrors clears in one pass; onCreateView fills it under
     * "password" and "repeatPassword", and put replaces by key, so rebuilding the view swaps
     * entries instead of adding more.
     */
    private Map<String, TextView> errorLabels = new HashMap<>();

    /**
     * Non-null while a password check is pending; errorUpdate reads it to decide whether to close
     * the spinner and whether to show the generic failure toast.
     */
    private PasswordChecker passwordChecker = null;
    private AccountUpdater accountUpdater = null;

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper; only
     * invalidPassword uses it.
     */
    private Handler uiHandler = new Handler();



    /**
     * Plain factory; no arguments bundle is attached.
     */
    public static AccountDataFragment getInstance() {
        AccountDataFragment fragment = new AccountDataFragment();
        return fragment;
    }

    @Override
    public void errorPassword(AbstractAuthentificateException ex) {
        // The UI work goes through runOnUiThread so it runs on the main thread whichever thread
        // the checker calls back on; clearing passwordChecker afterwards lets later update errors
        // close the spinner again.
        AccountDataFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(AccountDataFragment.this.getActivity(), R.string.change_account_fail,
                        Toast.LENGTH_LONG).show();
            }
        });
        passwordChecker = null;
    }

    @Override
    public void errorUpdate(AbstractAuthentificateException ex) {

        // While a password check is pending the spinner is left alone, so the checker's callbacks
        // decide when it closes.
        if (passwordChecker == null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }

        if (ex instanceof PassportServerException) {
            final PassportServerException ouex = (PassportServerException) ex;


            // The server error code picks the reaction; each branch compares it with the code held
            // by a ServerErrorHolder constant.
            if (ex != null && ouex.getErrorCode() != null) {
                if (ouex.getErrorCode().equals(ServerErrorHolder.TOKEN_NOT_FOUND.getErrorCode())) {
                    // The token was not found, so the update is sent again with the current field
                    // text. The early return keeps the new task in accountUpdater instead of
                    // clearing it at the end of the method.
                    accountUpdater = new AccountUpdater(passwordET.getText().toString(), this,
                            getContext());
                    accountUpdater.execute();
                    return;
                } else if (ouex.getErrorCode().equals(ServerErrorHolder.PASSWORD_IS_SHORT.getErrorCode())) {
                    // A server-side short-password rejection is shown under the password field,
                    // like the local length check.
                    AccountDataFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            passwordError.setText(R.string.error_password_is_short);
                            passwordError.setVisibility(View.VISIBLE);
                        }
                    });

                } else if (ouex.getErrorCode().equals(ServerErrorHolder.USER_IS_LOCKED.getErrorCode())) {
                    AccountDataFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AccountDataFragment.this.getActivity(),
                                    R.string.error_account_locked, Toast.LENGTH_LONG).show();
                        }
                    });

                } else if (ouex.getErrorCode().equals(ServerErrorHolder.TOKEN_INCORRECT.getErrorCode())) {
                    // For an incorrect token the same password is checked first; successPassword
                    // then reruns the update, and invalidPassword opens the enter-password dialog.
                    passwordChecker = new PasswordChecker(passwordET.getText().toString(), this,
                            getContext());
                    passwordChecker.execute();
                }
            } else if (passwordChecker == null) {
                AccountDataFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AccountDataFragment.this.getActivity(),
                                R.string.change_account_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            AccountDataFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AccountDataFragment.this.getActivity(),
                            R.string.change_account_fail, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Cleared so onResume does not re-attach a finished task.
        accountUpdater = null;
    }

    @Override
    public void invalidPassword() {
        // Posted through uiHandler rather than runOnUiThread. It closes the spinner and then opens
        // the enter-password dialog with a null second argument.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AuthentificateUtils.showEnterPasswordDialog(getFragmentManager(), null);
            }
        });
        passwordChecker = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkMS = AuthNetworkManagementService.getInstance();
        authService = AuthentificateService.getInstance(this.getContext());
        // Retaining the instance keeps the task fields across activity recreation, which is what
        // lets onResume hand running tasks to the new UI.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.update_account_layout, container, false);

        passwordET = (EditText) view.findViewById(R.id.password);

        passwordError = (TextView) view.findViewById(R.id.password_error); 
        errorLabels.put("password", passwordError);

        passwordRepeatET = (EditText) view.findViewById(R.id.password_repeat);

        passwordRepeatError = (TextView) view.findViewById(R.id.password_repeat_error);
        errorLabels.put("repeatPassword", passwordRepeatError);

        Button updateOnServerBtn = (Button) view.findViewById(R.id.updateAccountOnServerBtn);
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
        // Re-registers this fragment with any task still pending, so a result that arrives after
        // the view was recreated reaches the current UI.
        if (accountUpdater != null) {
            accountUpdater.setListener(this);
        }
        if (passwordChecker != null) {
            passwordChecker.setListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The spinner is closed and dropped on pause. A callback that arrives later finds
        // progressDialog null and skips the dismissal.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Every check runs even after one fails, so both fields can show an error at once. The request
     * starts only if correct is still true at the end.
     */
    public void onUpdateAccountOnServerClick(View view) {

        boolean correct = true;
        // Clears messages left from the previous attempt before new ones are set.
        breakErrors();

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

        // The mismatch check runs only when both fields are filled, so it never overwrites an
        // empty-field message.
        if (!StringUtils.isEmpty(password) && !StringUtils.isEmpty(passwordRepeat)
                && !password.equals(passwordRepeat)) {
            correct = false;
            passwordRepeatError.setText(R.string.error_passwords_do_not_match);
            passwordRepeatError.setVisibility(View.VISIBLE);
        }

        // Length is checked only after every earlier check passed. For example, "abcd" typed in
        // both fields has length 4, which is under 5, so the short-password message shows and no
        // request is sent.
        if (correct) {
            if (password.length() < 5) {
                correct = false;
                passwordError.setText(R.string.error_password_is_short);
                passwordError.setVisibility(View.VISIBLE);
            }
        }

        if (correct) {
            accountUpdater = new AccountUpdater(password, this, getContext());
            accountUpdater.execute();
        }
    }

    @Override
    public void startCheckPasswordProcess() {
        // Builds a fresh spinner on the UI thread and replaces the shared progressDialog field.
        AccountDataFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(AccountDataFragment.this.getActivity());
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
        // Unlike startCheckPasswordProcess, this builds the spinner directly on whatever thread
        // calls it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.wait_do_synchronization));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    public void successPassword(User user) {

        // Closes the check's spinner, then reruns the update with the text now in the password
        // field. passwordChecker is cleared first, so an error from that update closes its own
        // spinner.
        AccountDataFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        });
        passwordChecker = null;
        accountUpdater = new AccountUpdater(passwordET.getText().toString(), this, getContext());
        accountUpdater.execute();
    }

    @Override
    public void successUpdate(User user) {
        // Closes the spinner, confirms with a short toast and clears the task so onResume will not
        // re-attach it.
        AccountDataFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;

                Toast.makeText(AccountDataFragment.this.getActivity(),
                        R.string.change_account_success, Toast.LENGTH_SHORT).show();
            }
        });
        accountUpdater = null;
    }

    /**
     * Empties every registered label and sets it INVISIBLE, which keeps its layout space so the
     * form does not shift.
     */
    private void breakErrors() {
        for (String param : errorLabels.keySet()) {
            TextView tv = errorLabels.get(param);
            tv.setText("");
            tv.setVisibility(View.INVISIBLE);
        }
    }
}
