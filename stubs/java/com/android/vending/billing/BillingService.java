// Stand-in for Google Play's in-app billing service: answers IInAppBillingService in-process,
// serves SKU details from /billing_skus.json (stubs/data), owns nothing, and every purchase ends
// unpaid (the cancelled result of the purchase screen). Only a test may set sPaid, from the tests'
// own code; a paid purchase then comes back with an empty signature, since this stand-in holds no key.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public class BillingService extends Service
{
    private static boolean sPaid = false;

    private final Map<String, String> mSkus = new LinkedHashMap<String, String>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        try (InputStream in = BillingService.class.getResourceAsStream("/billing_skus.json"))
        {
            JSONArray list = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < list.length(); ++i)
            {
                JSONObject o = list.getJSONObject(i);
                mSkus.put(o.getString("productId"), o.toString());
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("billing_skus.json unreadable", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    private static Bundle response(int code)
    {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type)
        {
            return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
        {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            {
                if (mSkus.containsKey(sku)) details.add(mSkus.get(sku));
            }
            Bundle b = response(0);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            if (!mSkus.containsKey(sku)) return response(4); // item unavailable
            Intent screen = new Intent(BillingService.this, PurchaseActivity.class)
                .putExtra("sku", sku).putExtra("packageName", packageName).putExtra("payload", developerPayload);
            Bundle b = response(0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            Bundle b = response(0);
            // Whatever has been bought, these lists always come back empty; Google Play's
            // getPurchases lists the items owned and not yet consumed.
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            // Every token, even one from a paid purchase here, gets 8; Google Play consumes an
            // owned purchase and returns 0.
            return 8; // item not owned
        }
    };

    /** The purchase screen: finishes at once, cancelled, or paid when a test set it so. */
    public static class PurchaseActivity extends Activity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            Intent in = getIntent();
            if (!sPaid)
            {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1)); // user cancelled
            }
            else
            {
                String token = UUID.randomUUID().toString();
                String json;
                try
                {
                    json = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
                        .put("packageName", in.getStringExtra("packageName")).put("productId", in.getStringExtra("sku"))
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", in.getStringExtra("payload")).put("purchaseToken", token).toString();
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", ""));
            }
            finish();
        }
    }
}
