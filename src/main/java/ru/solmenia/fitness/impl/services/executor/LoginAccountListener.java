/*
 * Callbacks for Logginner: startLoginProcess first, then successLogin with the added account and
 * the fetched user, or errorLogin with a server exception that may be null.
 */
package ru.solmenia.fitness.impl.services.executor;

import android.accounts.Account;

import ru.solmenia.fitness.impl.domain.user.User;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;

public interface LoginAccountListener {
    public void errorLogin(SynchronizeServerException e);

    public void startLoginProcess();

    public void successLogin(Account account, User user);
}
