/*
 * Fetches the current user's account on a new thread, first renewing the auth token when
 * LocalContext reports it invalid. Renewal logs in with the stored email and password and saves
 * the returned token and expiry. A password-incorrect error asks the listener for a password,
 * while every other renewal failure ends the run with no callback. The token is then used to load
 * the user, which is passed to getAccountSuccess. If the server reports the token as not found,
 * the stored expiry is moved into the past and a fresh GetterAccount repeats the whole sequence.
 */
package ru.solmenia.fitness.impl.services.executor;

import java.util.Date;

import ru.solmenia.fitness.impl.domain.user.User;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;
import ru.solmenia.fitness.impl.utils.LogUtil;
import ru.solmenia.fitness.impl.utils.ServerErrorHolder;

public class GetterAccount implements Runnable {
    private GetAccountListener listener;
    private LocalContext lContext;
    private NetworkManagementService networkMS;

    public GetterAccount(LocalContext lContext, NetworkManagementService networkMS,
            GetAccountListener listener) {
        this.lContext = lContext;
        this.networkMS = networkMS;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (!lContext.authTokenIsValid()) {
            try {
                User user = networkMS.getAccount(lContext.getUser().getEmail(), lContext.getUser()
                        .getPassword());
                LogUtil.logDebug("Expiry: "
                        + new Date(user.getExpiryDate()), this);
                lContext.setAuthToken(user.getToken());
                lContext.setExpiryTokenDate(user.getExpiryDate());
            } catch (SynchronizeServerException e) {
                LogUtil.logDebug("Error load backup: " + e.getMessage(), this);
                LogUtil.logDebug("StatusCode: " + e.getHttpStatusCode(), this);
                LogUtil.logDebug("ErrorCode: " + e.getErrorCode(), this);
                // The error code is compared only when it is non-null. Only the password-incorrect
                // code reaches the listener, and the run then stops without fetching the account.
                if ((e.getErrorCode() != null)
                        && e.getErrorCode().equals(ServerErrorHolder.PASSWORD_INCORRECT.getErrorCode())) {
                    if (listener != null) {
                        listener.needEnterPassword();
                    }
                    return;
                }
                e.getInnerException().printStackTrace();
                return;
            } catch (SynchronizeProcessException e) {
                LogUtil.logDebug("Error load backup: " + e.getMessage(), this);
                e.getInnerException().printStackTrace();
                return;
            } catch (NetworkAvailableException e) {
                return;
            }
        }

        try {
            // Uses whichever token LocalContext now holds: the one that was already valid or the
            // one just renewed above.
            User user = networkMS.getAccount(lContext.getAuthToken());
            if (listener != null) {
                listener.getAccountSuccess(user);
            }
        } catch (SynchronizeServerException e) {
            LogUtil.logDebug("Error load backup: " + e.getMessage(), this);
            LogUtil.logDebug("StatusCode: " + e.getHttpStatusCode(), this);
            LogUtil.logDebug("ErrorCode: " + e.getErrorCode(), this);
            if ((e.getErrorCode() != null)
                    && e.getErrorCode().equals(ServerErrorHolder.TOKEN_NOT_FOUND.getErrorCode())) {
                Date newDate = new Date();
                // The expiry becomes one second before now; for example, a clock at 50000 ms
                // stores 49000. A new instance with the same listener is then started.
                lContext.setExpiryTokenDate(newDate.getTime() - 1000);
                new GetterAccount(lContext, networkMS, listener).start();
            }
            e.getInnerException().printStackTrace();
        } catch (SynchronizeProcessException e) {
            e.printStackTrace();
        } catch (NetworkAvailableException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs run on a new thread, so listener callbacks arrive on that thread rather than the
     * caller's.
     */
    public void start() {
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * needEnterPassword is called only when token renewal fails with the password-incorrect error
     * code.
     */
    public interface GetAccountListener {
        public void getAccountSuccess(User user);

        public void needEnterPassword();
    }

}
