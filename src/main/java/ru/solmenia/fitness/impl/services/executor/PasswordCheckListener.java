/*
 * Callbacks for PasswordChecker: startCheckPasswordProcess first, then successPassword with the
 * verified user, or errorPassword whose exception may be null.
 */
package ru.solmenia.fitness.impl.services.executor;

import ru.solmenia.fitness.impl.domain.user.User;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;

public interface PasswordCheckListener {
    public void errorPassword(SynchronizeServerException e);

    public void startCheckPasswordProcess();

    public void successPassword(User user);
}
