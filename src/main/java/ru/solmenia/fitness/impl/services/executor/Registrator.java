/*
 * Registers a new user on the server in the background and, on success, adds a matching Android
 * account. That account's name is the display name, its password is the one given, and its user
 * data holds the login under "login". Results reach a RegistrationAccountListener: onPreExecute
 * calls startLoginProcess, and onPostExecute calls successLogin or errorLogin on the main thread.
 * setListener lets a new listener attach mid-task and replays the current state to it.
 * doInBackground writes the user, account and server error fields, which onPostExecute and
 * setListener read afterwards.
 */
package ru.solmenia.fitness.impl.services.executor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.user.User;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;
import ru.solmenia.fitness.impl.utils.LogUtil;

public class Registrator extends AsyncTask<Void, Void, Boolean> {
    private String login;
    private String password;
    private String name;
    private Context context;
    private RegistrationAccountListener listener;
    private NetworkManagementService networkMS;
    private Account account;
    private AccountManager accountManager;
    private User user;
    /**
     * Set only when the server rejects the request; a network or process failure leaves it null,
     * so the listener gets errorLogin(null) for those.
     */
    private SynchronizeServerException serverError;

    public Registrator(String login, String password, String name, NetworkManagementService networkMS, Context context, AccountManager accountManager, RegistrationAccountListener listener) {
        this.login = login;
        this.password = password;
        this.name = name;
        this.networkMS = networkMS;
        this.context = context;
        this.accountManager = accountManager;
        this.listener = listener;
    }

    /**
     * Replays state to a newly attached listener: a pending or running task reports
     * startLoginProcess. A finished one reports successLogin only when both user and account were
     * set, and otherwise errorLogin(null) without the server error.
     */
    public void setListener(RegistrationAccountListener listener) {
        this.listener = listener;
        if (listener != null) {
            if (getStatus().equals(Status.PENDING) || getStatus().equals(Status.RUNNING)) {
                listener.startLoginProcess();
            } else if (getStatus().equals(Status.FINISHED)) {
                if (user != null && account != null) {
                    listener.successLogin(account, user);
                } else {
                    listener.errorLogin(null);
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        LogUtil.logDebug("Registration user", this);
        Boolean result = null;
        try {
            this.user = networkMS.registrationUser(login, password, name);
            account = new Account(name, context.getString(R.string.account_type));
            Bundle userData = new Bundle();
            userData.putString("login", this.login);
            // addAccountExplicitly returns false when the account cannot be added, for example
            // when one with that name already exists; the account field is then cleared so
            // setListener reports an error.
            if (accountManager.addAccountExplicitly(account, password, userData)) {
                result = true;
            } else {
                account = null;
                result = false;
            }
        } catch (NetworkAvailableException e) {
            result = false;
            e.printStackTrace();
        } catch (SynchronizeServerException e) {
            LogUtil.logDebug(e.getMessage(), Registrator.this);
            result = false;
            LogUtil.logDebug(e.getErrorCode() + " " + e.getMessage(), Registrator.this);
            // The server exception is kept so that onPostExecute hands it to the listener on the
            // main thread.
            serverError = e;
            e.printStackTrace();
        } catch (SynchronizeProcessException e) {
            LogUtil.logDebug(e.getMessage(), Registrator.this);
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result is reported as errorLogin(null) without the toast.
        if (result != null) {
            if (result) {
                if (listener != null) {
                    listener.successLogin(account, user);
                }
            } else {
                if (listener != null) {
                    listener.errorLogin(serverError);
                }
                Toast.makeText(context, R.string.make_account_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (listener != null) {
                listener.errorLogin(null);
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.startLoginProcess();
    }
}
