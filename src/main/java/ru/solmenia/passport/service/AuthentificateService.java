/*
 * Keeps the app's signed-in user and registered device, backed by the Android AccountManager and a
 * preferences store inherited from PropertiesBase. getInstance(Context) builds the single instance
 * and runs init, which reloads a saved device hash and the first account of the app's type. With
 * no account, init starts a Registrator that uses the first Google account name as login and name
 * with a generated password; otherwise it starts a GetterAccount. After a successful registration
 * a DeviceRegistrator always follows, but after a successful account fetch it follows only when no
 * device hash was saved. saveDevice and updateAccount persist results.
 */
package ru.solmenia.passport.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import ru.solmenia.passport.R;
import ru.solmenia.passport.domain.Device;
import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.exception.AbstractAuthentificateException;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.executor.DeviceRegistrator;
import ru.solmenia.passport.executor.GetterAccount;
import ru.solmenia.passport.executor.Registrator;
import ru.solmenia.passport.utils.PasswordGenerator;
import ru.obnolio.utilcommons.StringUtils;
import ru.obnolio.utilcommons.Utils;
import ru.obnolio.utilcommons.storage.PropertiesBase;

public class AuthentificateService extends PropertiesBase {

    private static AuthentificateService instance;

    /**
     * Preference keys. The device name is written, but initDevice reads back only the hash.
     */
    private static final String DEVICE_NAME_PARAM = "device_name";
    private static final String DEVICE_HASH_PARAM = "device_hash";
    private static final String SYNCHRONIZE_PARAM = "account_synchronize";

    private AccountManager accountManager;

    /**
     * Set by init from the first stored account, or by updateAccount before it adds a new one;
     * once set, later updates go to this same account.
     */
    private Account account;
    private String accountType;

    private User user;
    private Device device;

    private Context context;

    /**
     * Callbacks that do nothing; results of device registration are not handled here.
     */
    protected DeviceRegistrator.DeviceRegistrationListener registationDeviceListener = new DeviceRegistrator.DeviceRegistrationListener() {
        @Override
        public void successRegistration(Device device) {
        }

        @Override
        public void errorRegistration() {
        }

        @Override
        public void invalidPassword() {
        }
    };

    private Registrator.RegistrationAccountListener registrationListener = new Registrator.RegistrationAccountListener() {
        @Override
        public void startRegistrationProcess() {
        }

        // Starts a device registration after every new account, even if a hash was already loaded.
        // getDefaultDevice declares no exception, so the caught exception comes from
        // DeviceRegistrator.
        @Override
        public void successRegistration(User user) {
            try {
                DeviceRegistrator deviceRegistrator =
                        new DeviceRegistrator(getDefaultDevice(context),
                                registationDeviceListener);
                deviceRegistrator.start();
            } catch (AuthServiceNotInitializedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void errorRegistration(AbstractAuthentificateException e) {
        }
    };

    private GetterAccount.GetAccountListener getAccountListener = new GetterAccount.GetAccountListener() {
        @Override
        public void needEnterPassword() {
        }

        @Override
        public void invalidPassword() {
        }

        @Override
        public void getAccountSuccess(User user) {
            // Registers a device only when initDevice found no saved hash.
            if (device == null) {
                try {
                    DeviceRegistrator deviceRegistrator =
                            new DeviceRegistrator(getDefaultDevice(context),
                                    registationDeviceListener);
                    deviceRegistrator.start();
                } catch (AuthServiceNotInitializedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public AuthentificateService(Context context) {
        super(context);
        this.context = context;
        accountManager = AccountManager.get(context);
        accountType = context.getString(R.string.account_type);
    }

    /**
     * Builds a hashless Device from the app version and Build fields, with os holding Build.BRAND.
     * For example, manufacturer "Acme" and model "X1" give the name "Acme (X1)".
     */
    public static Device getDefaultDevice(Context context) {
        String name;
        int appVersion = Utils.getProgramVersion(context);
        String hash = null;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String os = Build.BRAND;
        int osVersion = Build.VERSION.SDK_INT;

        name = manufacturer + " (" + model + ")";

        return new Device(name, appVersion, hash, manufacturer, model, os, osVersion);
    }

    /**
     * Throws instead of returning null until getInstance(Context) has created the instance.
     */
    public static AuthentificateService getInstance() throws AuthServiceNotInitializedException {
        if (instance == null) {
            throw new AuthServiceNotInitializedException();
        } else {
            return instance;
        }
    }

    /**
     * Same double-checked locking as the network service. init runs once, inside the lock, and
     * starts Registrator or GetterAccount.
     */
    public static AuthentificateService getInstance(Context context) {

        if (instance != null)
            return instance;

        synchronized (AuthentificateService.class) {
            if (instance != null)
                return instance;

            instance = new AuthentificateService(context);
            instance.init();
        }
        return instance;
    }

    public Device getDevice() {
        return device;
    }

    public String getDefaultEmail() {
        // Returns the first Google account's name, or null when there is none. init passes it as
        // both login and name for automatic registration.
        Account[] accountArray = accountManager.getAccountsByType("com.google");
        String emailAddress = null;
        if (0 < accountArray.length) {
            Account account = accountArray[0];
            emailAddress = account.name;
        }
        return emailAddress;
    }

    public User getUser() {
        return user;
    }

    /**
     * Ignores null. Otherwise it stores the name and hash, commits, then makes this the current
     * device.
     */
    public void saveDevice(Device device) {
        if (device != null) {
            editor.putString(DEVICE_NAME_PARAM, device.getName());
            editor.putString(DEVICE_HASH_PARAM, device.getHash());
            commit();
            this.device = device;
        }
    }

    /**
     * On first use, creates an Android account named after the user's name, with login, name,
     * token and avatar as user data plus the password. Later calls overwrite those values on the
     * same account. The in-memory user changes only when the add succeeded or an existing account
     * was updated.
     */
    public boolean updateAccount(User user) {
        boolean result;
        if (user == null) {
            return false;
        }

        if (account == null) {
            account = new Account(user.getName(),
                    accountType);
            Bundle param = new Bundle();
            param.putString("login", user.getEmail());
            param.putString("solmenia-name", user.getName());
            param.putString("solmenia-token", user.getToken());
            param.putString("avatar", user.getAvatar());

            result = accountManager.addAccountExplicitly(
                    account,
                    user.getPassword(),
                    param);
        } else {
            accountManager.setUserData(account, "login", user.getEmail());
            accountManager.setUserData(account, "solmenia-name", user.getName());
            accountManager.setUserData(account, "solmenia-token", user.getToken());
            accountManager.setUserData(account, "avatar", user.getAvatar());
            accountManager.setPassword(account, user.getPassword());
            result = true;
        }
        // Saved even when addAccountExplicitly returned false.
        editor.putBoolean(SYNCHRONIZE_PARAM, user.isSynchronize());
        commit();
        if (result) {
            this.user = user;
        }
        return result;
    }

    /**
     * Needs context and accountManager, which the constructor sets first. A restored user gets id
     * -1, a null avatar and balance 0. Login, name, token and password come from the account, and
     * the synchronize flag from preferences.
     */
    private void init() {
        initDevice(context);
        Account[] accountArray = accountManager.getAccountsByType(context.getString(R.string.account_type));
        if (0 < accountArray.length) {
            Account account = accountArray[0];
            String email = accountManager.getUserData(account, "login");
            String name = accountManager.getUserData(account, "solmenia-name");
            String token = accountManager.getUserData(account, "solmenia-token");
            boolean accountSynchronize = preferences.getBoolean(SYNCHRONIZE_PARAM, false);

            this.account = account;
            user = new User(
                    -1L,
                    email,
                    token,
                    name,
                    accountManager.getPassword(account),
                    null,
                    0,
                    accountSynchronize);
        }
        if (user == null) {
            Registrator registrator =
                    new Registrator(
                            getDefaultEmail(),
                            PasswordGenerator.generatePass(),
                            getDefaultEmail(),
                            context,
                            registrationListener);
            registrator.execute();
        } else {
            new GetterAccount(getAccountListener, context).start();
        }
    }

    /**
     * A device exists only when a non-empty hash was saved. Its other fields are rebuilt from the
     * current hardware and app version, not from preferences.
     */
    private void initDevice(Context context) {
        String hash = preferences.getString(DEVICE_HASH_PARAM, null);
        if (!StringUtils.isEmpty(hash)) {
            device = getDefaultDevice(context);
            device.setHash(hash);
        }
    }
}
