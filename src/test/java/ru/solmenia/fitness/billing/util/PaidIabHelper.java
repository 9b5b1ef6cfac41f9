/*
 * Robolectric shadow that answers IabHelper's billing calls synchronously, each reporting success.
 * Purchases are held in a map keyed by sku and kept per shadow instance: a purchase flow adds one,
 * consuming removes it, and an inventory query reports what is held at that moment. The order
 * counter is shared by every purchase made through the same shadow.
 */
package ru.solmenia.fitness.billing.util;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.HashMap;
import java.util.Map;

/**
 * Tests only: billing that answers paid. Setup succeeds, a purchase flow buys the sku, and the
 * purchase is owned until it is consumed. Used with
 * {@code @Config(shadows = PaidIabHelper.class, instrumentedPackages = "ru.solmenia.fitness.billing.util")}.
 */
@DoNotInstrument
@Implements(IabHelper.class)
public class PaidIabHelper {

    /**
     * One result object is reused for every callback, each carrying the billing OK response code.
     */
    private static final IabResult OK = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success.");

    private final Map<String, Purchase> owned = new HashMap<String, Purchase>();
    private int orders;

    @Implementation
    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(OK);
    }

    @Implementation
    public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
        // The inventory gets a copy of the map, so a later purchase or consume through this shadow
        // does not change an inventory already delivered.
        listener.onQueryInventoryFinished(OK, new Inventory(new HashMap<String, Purchase>(owned)));
    }

    @Implementation
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        // The order id joins this shadow's identity hash and a counter that starts at 1, so two
        // purchases give ids such as "order-<hash>-1" and "order-<hash>-2".
        Purchase purchase = new Purchase("order-" + System.identityHashCode(this) + "-" + (++orders), sku,
                System.currentTimeMillis());
        // Keyed by sku: buying the same sku again replaces the earlier purchase rather than adding
        // a second one.
        owned.put(sku, purchase);
        listener.onIabPurchaseFinished(OK, purchase);
    }

    @Implementation
    public void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
        owned.remove(purchase.getSku());
    }
}
