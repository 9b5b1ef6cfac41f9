/*
 * Callbacks for AccountUpdater: startUpdateProcess while it is pending or running, then
 * successUpdate with the returned user, or errorUpdate with an exception that may be null.
 */
package ru.solmenia.fitness.impl.services.executor;

import ru.solmenia.fitness.impl.domain.user.User;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;

public interface AccountUpdateListener {
    public void errorUpdate(SynchronizeServerException e);

    public void startUpdateProcess();

    public void successUpdate(User user);
}
