/*
 * Dialog that asks the user for the current password and verifies it with a PasswordChecker when
 * OK is pressed. On success it closes and notifies its EnterPasswordListener. On failure it shows
 * a toast and selects the typed text for re-entry. Its own listener field hides the inherited one,
 * so setListener(EnterPasswordListener) and the inherited setListener(GetAccountListener) set
 * different fields.
 */
package ru.solmenia.passport.view;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ru.solmenia.passport.R;
import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.exception.AbstractAuthentificateException;
import ru.solmenia.passport.executor.PasswordChecker;
import ru.obnolio.utilcommons.StringUtils;

public class EnterPasswordFragment extends AccountDialog implements
        PasswordChecker.PasswordCheckListener {

    public static final String TAG = "enter_password_fragment";

    private EditText passwordET;
    private ProgressDialog progressDialog;

    /**
     * Non-null while a check is pending; it survives recreation with the retained instance.
     */
    private PasswordChecker passwordChecker;
    /**
     * Shadows AccountDialog.listener; only this field is notified on success here.
     */
    private EnterPasswordListener listener;

    public static EnterPasswordFragment getInstance() {
        EnterPasswordFragment fragment = new EnterPasswordFragment();
        return fragment;
    }

    @Override
    public void errorPassword(AbstractAuthentificateException ex) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
                Toast.makeText(getActivity(), R.string.error_password_invalid,
                        Toast.LENGTH_SHORT).show();
                // Selecting the whole text lets the next keystrokes replace the rejected password.
                passwordET.setSelection(0, passwordET.getText().length());
            }
        });
        passwordChecker = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(R.string.enter_password_title);
        View view = inflater.inflate(R.layout.enter_password_layout, container, false);

        passwordET = (EditText) view.findViewById(R.id.password);

        View cancelBtn = view.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterPasswordFragment.this.dismiss();
            }
        });

        View okBtn = view.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String password = passwordET.getText().toString();

                // An empty password is rejected with a toast and no check is started.
                if (StringUtils.isEmpty(password)) {
                    Toast.makeText(getActivity(), R.string.error_password_invalid,
                            Toast.LENGTH_SHORT).show();
                } else {
                    passwordChecker = new PasswordChecker(password, EnterPasswordFragment.this,
                            v.getContext());
                    passwordChecker.execute();
                }
            }
        });

        // A check started before the view was rebuilt reports to this instance again.
        if (passwordChecker != null) {
            passwordChecker.setListener(this);
        }

        return view;
    }

    public void setListener(EnterPasswordListener listener) {
        this.listener = listener;       
    }

    @Override
    public void startCheckPasswordProcess() {
        // Creates the spinner directly, without runOnUiThread, on the thread that starts the
        // check.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.wait_msg));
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
                progressDialog = null;

                Toast.makeText(getActivity(), R.string.change_account_success,
                        Toast.LENGTH_SHORT).show();
                // The dialog is closed before the listener is told, so the listener runs after
                // this dialog has been dismissed.
                EnterPasswordFragment.this.dismiss();

                if (listener != null) {
                    listener.successPassword();
                }
            }
        });
        passwordChecker = null;
    }

    public interface EnterPasswordListener {
        void successPassword();
    }
}
