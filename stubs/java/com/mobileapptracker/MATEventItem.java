package com.mobileapptracker;

/**
 * Stand-in for the MobileAppTracker SDK (not served): one item of a measured event.
 */
public class MATEventItem {
    private final String item;
    private double unitPrice;
    private int quantity;
    private double revenue;

    public MATEventItem(String item) {
        this.item = item;
    }

    public MATEventItem withUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
        return this;
    }

    public MATEventItem withQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public MATEventItem withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    /**
     * Only this text reads the values; the SDK sends them with the event.
     */
    @Override
    public String toString() {
        return item + " x" + quantity + " at " + unitPrice + " revenue " + revenue;
    }
}
