/*
 * Logs in with a login and password as an AsyncTask and registers the result as an Android
 * account. doInBackground fetches the user from the server, then adds an account named after the
 * user's name, with the app's account type, the password, and the login in its user data.
 * onPostExecute reports success with the account and user, or reports failure with the kept server
 * exception and shows a short toast. The user, account and serverException fields pass results
 * from the background thread to onPostExecute and setListener.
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

public class Logginner extends AsyncTask<Void, Void, Boolean> {
    private NetworkManagementService networkMS;
    private String login;
    private String password;
    private Context context;
    private AccountManager accountManager;
    private LoginAccountListener listener;
    private User user;
    private Account account;
    /**
     * Set only on SynchronizeServerException; network and process failures leave it null, so
     * errorLogin then receives null.
     */
    private SynchronizeServerException serverException;

    public Logginner(String login, String password, NetworkManagementService networkMS,
            Context context, AccountManager accountManager, LoginAccountListener listener) {
        this.login = login;
        this.password = password;
        this.networkMS = networkMS;
        this.context = context;
        this.accountManager = accountManager;
        this.listener = listener;
    }

    /**
     * Replays the state to a newly attached listener: the start signal while pending or running,
     * and after finishing, success only if both user and account are set. When
     * addAccountExplicitly refused the account, user is set but account is null, so the replay
     * reports errorLogin(null).
     */
    public void setListener(LoginAccountListener listener) {
        this.listener = listener;
        if (listener != null) {
            if (getStatus().equals(Status.PENDING) || getStatus().equals(Status.RUNNING)) {
                listener.startLoginProcess();
            } else if (getStatus().equals(Status.FINISHED)) {
                if ((user != null) && (account != null)) {
                    listener.successLogin(account, user);
                } else {
                    listener.errorLogin(null);
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        LogUtil.logDebug("Login user", this);
        Boolean result;
        try {
            user = networkMS.getAccount(login, password);
            account = new Account(user.getName(), context.getString(R.string.account_type));
            Bundle userData = new Bundle();
            // The key "login" is the same value as AuthentificateParametersHolder.LOGIN_PARAM.
            userData.putString("login", login);
            // Returns false when the account cannot be added, for instance when one with this name
            // and type already exists. account is then cleared so that no listener receives an
            // account that was never registered.
            result = accountManager.addAccountExplicitly(account, password, userData);
            if (result) {
                result = true;
            } else {
                result = false;
                account = null;
            }
        } catch (NetworkAvailableException e) {
            e.printStackTrace();
            result = false;
        } catch (SynchronizeServerException e) {
            LogUtil.logDebug(e.getMessage(), this);
            LogUtil.logDebug(e.getErrorCode() + " " + e.getMessage(), this);
            // The exception is delivered to the listener from onPostExecute on the main thread.
            serverException = e;
            e.printStackTrace();
            result = false;
        } catch (SynchronizeProcessException e) {
            LogUtil.logDebug(e.getMessage(), this);
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result reports errorLogin(null) with no toast; only an explicit false also shows
        // make_account_error.
        if (result != null) {
            if (result) {
                if (listener != null) {
                    listener.successLogin(account, user);
                }
            } else {
                if (listener != null) {
                    listener.errorLogin(serverException);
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

    /**
     * Runs on the UI thread before doInBackground, so the start signal precedes the network call.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.startLoginProcess();
    }
}
