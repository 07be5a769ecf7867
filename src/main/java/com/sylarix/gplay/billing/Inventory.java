/*
 * Holds one query's purchases and sku details, each keyed by sku. IabHelper fills it through the
 * package-private adders, and callers read it through the public getters.
 */
package com.sylarix.gplay.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SKU details and owned purchases found by one inventory query.
 */
public class Inventory
{
    private Map<String, SkuDetails> mSkuMap      = new HashMap<String, SkuDetails>();
    private Map<String, Purchase>   mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return mPurchaseMap.containsKey(sku);
    }

    public List<Purchase> getAllPurchases()
    {
        // Returns a new list each time, so changing it does not touch the map.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    List<String> getAllOwnedSkus()
    {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails d)
    {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p)
    {
        mPurchaseMap.put(p.getSku(), p);
    }
}
