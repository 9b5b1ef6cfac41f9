/*
 * Callbacks with the same shape as LoginAccountListener: a start signal, then success with an
 * account and user, or an error whose server exception may be null.
 */
package ru.solmenia.fitness.impl.services.executor;

import android.accounts.Account;

import ru.solmenia.fitness.impl.domain.user.User;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;

public interface RegistrationAccountListener {
    public void errorLogin(SynchronizeServerException e);

    public void startLoginProcess();

    public void successLogin(Account account, User user);
}
