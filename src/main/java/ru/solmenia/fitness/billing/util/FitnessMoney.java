package ru.solmenia.fitness.billing.util;

/**
 * A money pack the server offers: the id is the billing sku, the cost is what it adds to the balance.
 */
public class FitnessMoney {

    private String id;
    private int cost;
    private String description;

    public FitnessMoney(String id, String title, int cost, String description) {
        this.id = id;
        this.cost = cost;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public int getCost() {
        return cost;
    }

    public String getDescription() {
        return description;
    }
}
