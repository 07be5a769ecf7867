package com.mobileapptracker;

import java.util.List;

/**
 * Stand-in for the MobileAppTracker SDK (not served): an event to measure.
 */
public class MATEvent {
    private final String name;
    private int level;
    private String attribute1;
    private List<MATEventItem> items;
    private double revenue;
    private String currencyCode;
    private String advertiserRefId;
    private String receiptData;
    private String receiptSignature;

    public MATEvent(String name) {
        this.name = name;
    }

    public MATEvent withLevel(int level) {
        this.level = level;
        return this;
    }

    public MATEvent withAttribute1(String attribute1) {
        this.attribute1 = attribute1;
        return this;
    }

    public MATEvent withEventItems(List<MATEventItem> items) {
        this.items = items;
        return this;
    }

    public MATEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public MATEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public MATEvent withAdvertiserRefId(String advertiserRefId) {
        this.advertiserRefId = advertiserRefId;
        return this;
    }

    public MATEvent withReceipt(String receiptData, String receiptSignature) {
        this.receiptData = receiptData;
        this.receiptSignature = receiptSignature;
        return this;
    }

    /**
     * These values reach only this text, which the MobileAppTracker stub logs; the SDK sends them
     * to its servers as event parameters.
     */
    @Override
    public String toString() {
        return name + " level=" + level + " attribute1=" + attribute1 + " items=" + items + " revenue=" + revenue
                + " currency=" + currencyCode + " ref=" + advertiserRefId + " receipt=" + receiptData
                + " signature=" + receiptSignature;
    }
}
