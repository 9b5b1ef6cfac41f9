// Stand-in for Purchase of Google Play in-app billing v3 (the TrivialDrive sample helper): an order of one sku.
package ru.solmenia.fitness.billing.util;

public class Purchase {

    private String orderId;
    private String sku;
    private long purchaseTime;

    Purchase(String orderId, String sku, long purchaseTime) {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
