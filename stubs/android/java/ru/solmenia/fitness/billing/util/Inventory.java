// Stand-in for Inventory of Google Play in-app billing v3 (the TrivialDrive sample helper): holds no purchase
// unless a test has set IabHelper.paidPurchase.
package ru.solmenia.fitness.billing.util;

public class Inventory {

    private Purchase purchase;

    Inventory(Purchase purchase) {
        this.purchase = purchase;
    }

    public Purchase getPurchase(String sku) {
        return purchase != null && purchase.getSku().equals(sku) ? purchase : null;
    }
}
