/*
 * Checks a password against the server as an AsyncTask by logging in with LocalContext's
 * synchronize login and that password. On success the background step saves the returned token and
 * expiry in LocalContext and the password in AccountManager. onPostExecute then stores the user
 * and calls successPassword on the UI thread. Any failure ends with errorPassword, which carries
 * the server exception only when one was thrown.
 */
package ru.solmenia.fitness.impl.services.executor;

import android.accounts.AccountManager;
import android.os.AsyncTask;

import java.util.Date;

import ru.solmenia.fitness.impl.domain.user.User;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;
import ru.solmenia.fitness.impl.utils.LogUtil;

public class PasswordChecker extends AsyncTask<Void, Void, Boolean> {
    private String password;
    private LocalContext lContext;
    private AccountManager accountManager;
    private NetworkManagementService networkMS;
    private PasswordCheckListener listener;
    private User user;
    /**
     * Set only on SynchronizeServerException; other failures leave it null.
     */
    private SynchronizeServerException serverError;

    public PasswordChecker(String password, NetworkManagementService networkMS,
            LocalContext lContext, AccountManager accountManager, PasswordCheckListener listener) {
        this.password = password;
        this.networkMS = networkMS;
        this.lContext = lContext;
        this.accountManager = accountManager;
        this.listener = listener;
    }

    /**
     * Replays the state to a new listener. Once the task has finished, a null user means the check
     * failed, and that failure is replayed with a null exception.
     */
    public void setListener(PasswordCheckListener listener) {
        this.listener = listener;
        if (listener != null) {
            if (getStatus().equals(Status.PENDING) || getStatus().equals(Status.RUNNING)) {
                listener.startCheckPasswordProcess();
            } else if (getStatus().equals(Status.FINISHED)) {
                if (user == null) {
                    listener.errorPassword(null);
                } else {
                    listener.successPassword(user);
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = true;
        try {
            // Uses the password just entered rather than a stored one, so a successful call both
            // verifies it and renews the token.
            user = networkMS.getAccount(lContext.getSyncronizeLogin(), password);
            LogUtil.logDebug(
                    "Expiry: " + new Date(user.getExpiryDate()), this);
            lContext.setAuthToken(user.getToken());
            lContext.setExpiryTokenDate(user.getExpiryDate());
            // The password is saved only after getAccount returned without throwing, so a rejected
            // password never reaches AccountManager.
            accountManager.setPassword(lContext.getAccount(), password);
        } catch (SynchronizeServerException e) {
            LogUtil.logDebug("Error load backup: " + e.getMessage(), this);
            LogUtil.logDebug("StatusCode: " + e.getHttpStatusCode(), this);
            LogUtil.logDebug("ErrorCode: " + e.getErrorCode(), this);
            e.getInnerException().printStackTrace();
            // The error is kept and reported to the listener in onPostExecute on the UI thread.
            serverError = e;
            result = false;
        } catch (SynchronizeProcessException e) {
            LogUtil.logDebug("Error load backup: " + e.getMessage(), this);
            e.getInnerException().printStackTrace();
            result = false;
        } catch (NetworkAvailableException e) {
            result = false;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Only an explicit false counts as failure; a null result would go down the success path.
        if ((result != null) && (!result)) {
            if (listener != null) {
                listener.errorPassword(serverError);
            }
        } else {
            // The verified user replaces the one in LocalContext before the listener hears of
            // success.
            lContext.setUser(user);
            if (listener != null) {
                listener.successPassword(user);
            }
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.startCheckPasswordProcess();
        }
    }
}
