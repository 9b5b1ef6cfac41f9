/*
 * Asks the user to re-enter a password and checks it with a PasswordChecker background task. The
 * OK button rejects an empty entry at once; otherwise it starts the checker with this fragment as
 * its listener. startCheckPasswordProcess shows a blocking spinner, and successPassword or
 * errorPassword closes it on the UI thread. A wrong password keeps the dialog open with the text
 * selected, while success shows a toast, closes the dialog and notifies the EnterPasswordListener.
 * Because the instance is retained, a recreated view reattaches itself to a checker that is still
 * running.
 */
package ru.solmenia.fitness.view.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.user.User;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;
import ru.solmenia.fitness.impl.services.executor.PasswordCheckListener;
import ru.solmenia.fitness.impl.services.executor.PasswordChecker;
import ru.obnolio.utilcommons.StringUtils;

public class EnterPasswordFragment extends AccountDialog implements PasswordCheckListener {

    private PasswordChecker passwordChecker;
    private ProgressDialog progressDialog;
    private EditText passwordET;
    /**
     * This field has the same name as the inherited GetAccountListener field, so inside this class
     * listener means the EnterPasswordListener set by setListener below.
     */
    private EnterPasswordListener listener;

    public static EnterPasswordFragment getInstance() {
        EnterPasswordFragment fragment = new EnterPasswordFragment();
        return fragment;
    }

    @Override
    public void errorPassword(final SynchronizeServerException e) {
        // This may be called off the UI thread, so all view work is posted. The dialog is cleared
        // once it is dismissed; the checker at once on the calling thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                progressDialog = null;
                Toast.makeText(getActivity(), R.string.password_invalid, Toast.LENGTH_SHORT).show();
                // Selecting the whole entry lets the user type over the rejected password.
                passwordET.setSelection(0, passwordET.getText().length());
            }
        });
        passwordChecker = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.enter_password_title);
        View v = inflater.inflate(R.layout.enter_password_layout, container, false);
        passwordET = (EditText) v.findViewById(R.id.password);
        v.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterPasswordFragment.this.dismiss();
            }
        });
        v.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = passwordET.getText().toString();
                // Only emptiness is checked here; whether the password is correct is left to the
                // checker.
                if (StringUtils.isEmpty(pwd)) {
                    Toast.makeText(getActivity(), R.string.password_invalid, Toast.LENGTH_SHORT).show();
                } else {
                    // A new checker is created for each attempt, and the result callbacks clear
                    // the field again.
                    passwordChecker = new PasswordChecker(pwd, networkMS, lContext, accountManager, EnterPasswordFragment.this);
                    passwordChecker.execute();
                }
            }
        });
        // After a rotation the retained fragment still holds a running checker, so the new view
        // registers itself again to receive its callbacks.
        if (passwordChecker != null) {
            passwordChecker.setListener(this);
        }
        return v;
    }

    public void setListener(EnterPasswordListener listener) {
        this.listener = listener;
    }

    @Override
    public void startCheckPasswordProcess() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.wait_msg));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot leave the dialog while the check runs.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    public void successPassword(User user) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                progressDialog = null;
                Toast.makeText(getActivity(), R.string.change_account_success, Toast.LENGTH_SHORT).show();
                // The fragment is dismissed before the listener is told, so the listener runs with
                // the dialog already closing.
                EnterPasswordFragment.this.dismiss();
                if (listener != null) {
                    listener.successPassword();
                }
            }
        });
        this.passwordChecker = null;
    }

    public interface EnterPasswordListener {
        public void successPassword();
    }

}
