/*
 * Long-running service that owns the shared purchase helper and gives activities a binder for
 * buying. Both a purchases-updated broadcast and a finished purchase trigger an inventory query,
 * which posts owned items to the server. Each of these is skipped until billing setup has finished
 * successfully.
 */
package ru.solmenia.fitness.billing.util;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class BillingService extends Service implements IabBroadcastReceiver.IabBroadcastListener {

    private PurchaseHelper pHelper;

    @Override
    public void receivedBroadcast() {
        if (pHelper.isInit() && pHelper.isAvailable()) {
            pHelper.refreshSkus();
        }
    }

    /**
     * Uses the money's id as the product id and passes an empty developer payload.
     */
    public class BillingBinder extends Binder {

        public void buy(Activity activity, FitnessMoney money, int reqCode) {
            pHelper.buy(activity, money.getId(), reqCode, mPurchaseFinishedListener, "");
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new BillingBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns any existing singleton, so this receiver is used only if the helper
        // was not created yet.
        pHelper = PurchaseHelper.getInstance(getApplicationContext(), new IabBroadcastReceiver(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }


    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (pHelper.isInit() && pHelper.isAvailable()) {
                pHelper.refreshSkus();
            }
        }
    };
}
