// Stand-in for Inventory of Google Play in-app billing v3 (the TrivialDrive sample helper): the purchases owned,
// none here.
package ru.solmenia.fitness.billing.util;

import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
