/*
 * Finds the app's Android account for the current session: first the account cached in
 * LocalContext, otherwise the account of the app's type whose name matches the stored synchronize
 * account name.
 */
package ru.solmenia.fitness.impl.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.domain.user.User;
import ru.solmenia.fitness.impl.services.LocalContext;

public class AccountUtils {

    public static Account getAccount(Context context, LocalContext lContext, AccountManager accountManager) {
        Account acc = null;
        if (lContext.getAccount() != null) {
            acc = lContext.getAccount();
        } else {
            String name = lContext.getSyncronizeAccountName();
            if (name != null) {
                if(accountManager == null) {
                    accountManager = AccountManager.get(context);
                }
                Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));
                for (Account account : accounts) {
                    if (account.name.equals(name)) {
                        acc = account;
                        lContext.setAccount(acc);
                        // On a match, LocalContext caches the account, the login read from its
                        // "login" user data, and a User built with id -1 and the stored token, so
                        // later calls take the first branch.
                        lContext.setSynchronizeLogin(accountManager.getUserData(acc, "login"));
                        lContext.setUser(new User(-1L, lContext.getSyncronizeLogin(), lContext.getAuthToken(), Long.valueOf(lContext.getExpiryTokenDate()), name, accountManager.getPassword(acc), null));
                        return acc;
                    }
                }
            }
        }
        // Null when no name is stored or no account matches.
        return acc;
    }
}
