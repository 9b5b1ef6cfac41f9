/*
 * Process-wide singleton that wraps the in-app billing helper. Construction starts billing setup
 * asynchronously. When setup succeeds, it registers for purchases-updated broadcasts and loads the
 * money list from the server, and that load triggers an inventory query. Each owned purchase that
 * matches a money id is sent to the server on its own thread; once the server returns a user, the
 * balance is updated and the purchase is consumed.
 */
package ru.solmenia.fitness.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.executor.AuthServerListener;
import ru.solmenia.passport.service.AuthentificateService;

public class PurchaseHelper {

    private static final String BILLING_TAG = "Fitness billing";

    private IabHelper iabHelper;

    private NetworkManagementService networkMS;
    private AuthentificateService authService;
    private LocalContext lContext;

    /**
     * Both flags stay false until setup reports back. init then becomes true on every outcome,
     * while available becomes true only on success, so callers check both before querying.
     */
    private boolean init = false;
    private boolean available = false;

    /**
     * Server-provided list that stays null until the first successful fetch; inventory results are
     * matched against it by id.
     */
    private List<FitnessMoney> moneys;
    private Context context;

    private static PurchaseHelper instance;

    private PurchaseListener listener;

    private PurchaseHelper(final Context context, final IabBroadcastReceiver receiver) {
        this.context = context;
        networkMS = FactoryService.getInstance(context).getNetworkMS();
        lContext = FactoryService.getInstance(context).getContext();
        authService = AuthentificateService.getInstance(context);


        // Public key from resources that the billing helper uses to check purchase signatures.
        String base64EncodedPublicKey = context.getString(R.string.purchase_api_key);


        iabHelper = new IabHelper(context, base64EncodedPublicKey);
        iabHelper.enableDebugLogging(true);

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    init = true;
                    available = false;
                    return;
                }

                if (iabHelper == null) {
                    init = true;
                    available = false;
                    return;
                }

                init = true;
                available = true;

                // Dynamically register for broadcast messages about updated purchases.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // Registered only after a successful setup, so broadcast-driven queries only reach
                // a working helper.
                context.registerReceiver(receiver, broadcastFilter);
                refreshMoneys();
            }
        });
    }

    /**
     * Only the first call's context and receiver are used; later calls return the existing helper
     * and ignore their arguments.
     */
    public static PurchaseHelper getInstance(Context context, IabBroadcastReceiver receiver) {
        if (instance != null) {
            return instance;
        } else {
            synchronized (PurchaseHelper.class) {
                if (instance != null) {
                    return instance;
                } else {
                    instance = new PurchaseHelper(context, receiver);
                    return instance;
                }
            }
        }
    }

    /**
     * Returns null until the two-argument getInstance has run.
     */
    public static PurchaseHelper getInstance() {
        return instance;
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }


    /**
     * Field initializers run before the constructor body, so the handler exists before setup
     * starts. It posts to the looper of the thread that creates the helper.
     */
    private Handler handler = new Handler();


    public void refreshMoneys() {
        // The getter calls back on its own thread, so the list is stored there while the SKU
        // refresh and the listener call are posted to the handler thread. listener also serves as
        // the auth-server listener for re-authentication.
        new FitnessMoneyGetter(networkMS, authService, new FitnessMoneyGetter.MoneyGetterListener() {
            @Override
            public void successGetMoney(List<FitnessMoney> moneys) {
                instance.moneys = moneys;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshSkus();
                        if (listener != null) {
                            listener.successRefreshMoneys();
                        }
                    }
                });
            }
        }, listener).start();
    }

    public boolean isInit() {
        return init;
    }

    public boolean isAvailable() {
        return available;
    }


    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(BILLING_TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(BILLING_TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(BILLING_TAG, "Query inventory was successful.");

            // Post every owned money purchase to the server.
            if (moneys != null) {
                for (FitnessMoney money : moneys) {
                    Purchase purchase = inv.getPurchase(money.getId());
                    if (purchase != null) {
                        new MoneyPoster(purchase).start();
                    }
                }

                Log.d(BILLING_TAG, "Initial inventory query finished; enabling main UI.");
            }
        }
    };


    /**
     * Only one async billing operation can run at a time. If another is in progress, this query is
     * skipped rather than queued.
     */
    public void refreshSkus() {
        Log.d(BILLING_TAG, "Received broadcast notification. Querying inventory.");
        try {
            iabHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(BILLING_TAG, "Error querying inventory. Another async operation in progress.");
        }
    }

    public List<FitnessMoney> getMoneys() {
        return moneys;
    }

    /**
     * If another async operation overlaps, this call only logs an error and returns.
     */
    public void buy(
            Activity activity,
            String id,
            int reqCode,
            IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener,
            String payload) {
        try {
            iabHelper.launchPurchaseFlow(
                    activity, id, reqCode,
                    mPurchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(BILLING_TAG, "Error launching purchase flow. Another async operation in progress.");
        }
    }


    /**
     * Activities forward their onActivityResult here so the helper can complete a purchase flow it
     * launched. It returns whether the request belonged to the helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends one owned purchase (order id, SKU and purchase time) with the user token to the server
     * on a background thread.
     */
    private class MoneyPoster implements Runnable {

        private Purchase purchase;

        public MoneyPoster(Purchase purchase) {
            this.purchase = purchase;
        }


        public void start() {
            Thread thread = new Thread(this);
            thread.start();
        }

        @Override
        public void run() {
            User user = networkMS.postMoney(purchase.getOrderId(), purchase.getSku(), purchase.getPurchaseTime(), authService.getUser().getToken());
            // With a null user nothing is consumed, so the purchase stays owned and is posted
            // again on the next inventory query.
            if (user != null) {
                authService.getUser().setBalance(user.getBalance());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Consumption runs on the handler thread only after the server has
                            // credited the balance, which lets the same item be bought again.
                            iabHelper.consumeAsync(purchase, null);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(context, R.string.success_purchase, Toast.LENGTH_LONG).show();
                        if (listener != null) {
                            listener.successPurchase();
                        }
                    }
                });
            }
        }
    }

    public interface PurchaseListener extends AuthServerListener {
        void successPurchase();

        void successRefreshMoneys();
    }

}
