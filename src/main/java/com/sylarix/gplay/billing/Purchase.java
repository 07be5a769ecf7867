/*
 * Parses a purchase's JSON once and keeps the raw string and signature beside the parsed sku,
 * order id and token, so the exact signed text stays available.
 */
package com.sylarix.gplay.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase: the signed JSON the billing service gives, its signature, and the fields read
 * from it.
 */
public class Purchase
{
    private String mSku;
    private String mOrderId;
    private String mToken;
    private String mOriginalJson;
    private String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        JSONObject o  = new JSONObject(jsonPurchaseInfo);
        // productId is required and throws JSONException when missing; the other fields fall back
        // to the empty string.
        mSku          = o.getString("productId");
        mOrderId      = o.optString("orderId");
        mToken        = o.optString("purchaseToken");
        // Kept unchanged because the signature covers this exact string.
        mOriginalJson = jsonPurchaseInfo;
        mSignature    = signature;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }

    @Override
    public String toString()
    {
        return "Purchase: " + mOriginalJson;
    }
}
