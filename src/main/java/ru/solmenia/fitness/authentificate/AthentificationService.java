/*
 * Bound service: each onBind call creates a new AccountAuthentificator and returns that object's
 * getIBinder result to the binding client.
 */
package ru.solmenia.fitness.authentificate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AthentificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        AccountAuthentificator accauth = new AccountAuthentificator(this);
        return accauth.getIBinder();
    }
}
