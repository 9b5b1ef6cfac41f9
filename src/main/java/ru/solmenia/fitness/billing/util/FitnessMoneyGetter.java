/*
 * Fetches the list of purchasable money items from the server on a new thread and hands it to a
 * listener. run does nothing without a logged-in user. If the token is rejected, run starts
 * re-authentication and passes this object as the Repeatable, so the fetch can be retried through
 * repeat. Network and sync errors are only logged, so the listener is called only after a
 * successful fetch.
 */
package ru.solmenia.fitness.billing.util;

import java.util.List;

import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;
import ru.solmenia.passport.executor.Repeatable;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.utils.AuthentificateUtils;

public class FitnessMoneyGetter implements Runnable, Repeatable<Boolean> {

    private NetworkManagementService networkMS;
    private AuthentificateService authService;

    private AuthServerListener authServerListener;
    private final MoneyGetterListener listener;

    public FitnessMoneyGetter(NetworkManagementService networkMS,
                              AuthentificateService authService,
                              MoneyGetterListener listener,
                              AuthServerListener authServerListener) {
        this.listener = listener;
        this.networkMS = networkMS;
        this.authService = authService;
        this.authServerListener = authServerListener;
    }

    public void start() {
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        if (authService.getUser() != null) {
            try {
                getMoneys();
            } catch (TokenInvalidException e) {
                e.printStackTrace();
                AuthentificateUtils.authenticate(authService, this, authServerListener);
            }
        }
    }

    /**
     * Network and synchronization failures are swallowed here. Token failures are rethrown, so
     * each caller decides how to react.
     */
    private void getMoneys() throws TokenInvalidException {
        try {
            List<FitnessMoney> moneys = networkMS.getMoneys(authService.getUser().getToken());
            if (listener != null) {
                listener.successGetMoney(moneys);
            }
        } catch (NetworkAvailableException e) {
            e.printStackTrace();
        } catch (SynchronizeProcessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Boolean repeat() {
        try {
            getMoneys();
        } catch (TokenInvalidException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Called on the fetching thread, not the main thread.
     */
    public interface MoneyGetterListener {
        void successGetMoney(List<FitnessMoney> moneys);
    }

}
