/*
 * Changes the account password on the server as an AsyncTask. onPreExecute signals the start.
 * doInBackground first renews the auth token from the saved email and password when LocalContext
 * reports it invalid. It then sends the new password with changeDataUser and, only if that returns
 * normally, writes the password to AccountManager. onPostExecute reports to the listener on the UI
 * thread and, on success, stores the returned user in LocalContext. The user and error fields
 * carry results from the background thread to onPostExecute and setListener.
 */
package ru.solmenia.fitness.impl.services.executor;

import android.accounts.AccountManager;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import ru.solmenia.fitness.impl.domain.user.User;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;
import ru.solmenia.fitness.impl.utils.LogUtil;

public class AccountUpdater extends AsyncTask<Void, Void, Boolean> {
    private String password;
    private LocalContext lContext;
    private AccountManager accountManager;
    private NetworkManagementService networkMS;
    private AccountUpdateListener listener;
    /**
     * Holds the last server result; onPostExecute clears it on failure, so after the task has
     * finished setListener can tell success from failure by whether it is null.
     */
    private User user;
    /**
     * Set only when changeDataUser throws SynchronizeServerException; a failed token renewal or
     * any other failure leaves it null.
     */
    private SynchronizeServerException error;

    public AccountUpdater(String password, LocalContext lContext, AccountManager accountManager,
            NetworkManagementService networkMS, AccountUpdateListener listener) {
        this.password = password;
        this.lContext = lContext;
        this.accountManager = accountManager;
        this.networkMS = networkMS;
        this.listener = listener;
    }

    /**
     * Attaches a listener and replays the current state at once. While the task is pending or
     * running the listener gets the start signal. After it has finished, a non-null user gives
     * success; otherwise errorUpdate is called with null, not with the kept error.
     */
    public void setListener(AccountUpdateListener listener) {
        this.listener = listener;
        if (listener != null) {
            if (getStatus().equals(Status.PENDING) || getStatus().equals(Status.RUNNING)) {
                listener.startUpdateProcess();
            } else if (getStatus().equals(Status.FINISHED)) {
                if (user == null) {
                    listener.errorUpdate(null);
                } else {
                    listener.successUpdate(user);
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        LogUtil.logDebug("Change account", this);
        Boolean result = true;
        // With no account in LocalContext there is nothing to update, so the task fails without
        // any network call.
        if (lContext.getAccount() == null) {
            result = false;
        } else {
            // The token is renewed before the change so that changeDataUser below receives the
            // newly stored token; any failure here sets result to false and skips the change.
            if (!lContext.authTokenIsValid()) {
                try {
                    user = networkMS.getAccount(lContext.getUser().getEmail(), lContext.getUser()
                            .getPassword());
                    LogUtil.logDebug(
                            "Expiry: " + new Date(user.getExpiryDate()), this);
                    lContext.setAuthToken(user.getToken());
                    lContext.setExpiryTokenDate(user.getExpiryDate());

                } catch (SynchronizeServerException e) {
                    LogUtil.logDebug("Error load backup: " + e.getMessage(), this);
                    LogUtil.logDebug("StatusCode: " + e.getHttpStatusCode(), this);
                    LogUtil.logDebug("ErrorCode: " + e.getErrorCode(), this);
                    e.getInnerException().printStackTrace();
                    result = false;
                } catch (SynchronizeProcessException e) {
                    LogUtil.logDebug("Error load backup: " + e.getMessage(), this);
                    e.getInnerException().printStackTrace();
                    result = false;
                } catch (NetworkAvailableException e) {
                    result = false;
                }

            }

            // result is still true here only when an account exists and the token was either valid
            // or renewed without error.
            if ((result != null) && result) {
                try {
                    user = networkMS.changeDataUser(lContext.getAuthToken(), null, password, null);
                    // AccountManager is updated only after the server call returned without
                    // throwing, so a failed request leaves the stored password unchanged.
                    accountManager.setPassword(lContext.getAccount(), password);
                    result = true;
                } catch (NetworkAvailableException e) {
                    result = false;
                } catch (SynchronizeServerException e) {
                    LogUtil.logDebug("Error load backup: " + e.getMessage(), this);
                    LogUtil.logDebug("StatusCode: " + e.getHttpStatusCode(), this);
                    LogUtil.logDebug("ErrorCode: " + e.getErrorCode(), this);
                    e.getInnerException().printStackTrace();
                    result = false;
                    // This runs on the background thread. onPostExecute reports this error.
                    error = e;
                } catch (SynchronizeProcessException e) {
                    e.getInnerException().printStackTrace();
                    result = false;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Only an explicit false takes the error path; a null result would be handled as success.
        if ((result != null) && (!result)) {
            user = null;
            if (listener != null) {
                listener.errorUpdate(error);
            }
        } else {
            // On success the stored token becomes an empty string and its expiry the current time,
            // then the returned user replaces the one in LocalContext.
            lContext.setAuthToken("");
            Date newDate = new Date();
            lContext.setExpiryTokenDate(newDate.getTime());
            lContext.setUser(user);
            if (listener != null) {
                listener.successUpdate(user);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Runs on the UI thread before doInBackground, so the listener sees the start before any
     * network work begins.
     */
    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.startUpdateProcess();
        }
        super.onPreExecute();
    }

}
