package com.sylarix.gplay.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item's store listing, read from the JSON the billing service gives.
 */
public class SkuDetails
{
    private String mSku;
    private String mPrice;
    private String mPriceMicros;
    private String mCurrencyCode;
    private String mTitle;
    private String mDescription;

    public SkuDetails(String json) throws JSONException
    {
        JSONObject o  = new JSONObject(json);
        mSku          = o.getString("productId");
        mPrice        = o.optString("price");
        mPriceMicros  = o.optString("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
        mTitle        = o.optString("title");
        mDescription  = o.optString("description");
    }

    public String getSku()
    {
        return mSku;
    }

    public String getPrice()
    {
        return mPrice;
    }

    /** Price in millionths of the currency unit, as the service sends it, e.g. "990000". */
    public String getPriceMicros()
    {
        return mPriceMicros;
    }

    public String getCurrencyCode()
    {
        return mCurrencyCode;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }
}
