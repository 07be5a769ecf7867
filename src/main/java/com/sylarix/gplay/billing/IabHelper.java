/*
 * Wraps the Play in-app billing service for one app package. startSetup binds to the service,
 * confirms in-app support and sets mSetupDone, which launchPurchaseFlow, consume and
 * queryInventory check before calling the service. Inventory queries and consumes each run on a
 * new worker thread and hand their results to the main thread through mHandler, unless mDisposed
 * is set. A purchase spans two calls: launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult, fed from the activity's onActivityResult, takes them back, parses the
 * returned JSON and checks its signature with verifyPurchase.
 */
package com.sylarix.gplay.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client of Google Play's in-app billing service (API version 3): binds to the service, queries
 * SKU details and owned purchases, runs the purchase flow through an activity result, and
 * consumes. Every purchase is checked against the app's base64 RSA public key. Listeners are
 * called on the UI thread.
 */
public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK                  = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Negative codes are produced only by this class for failures found on the client side, and
     * they share IabResult's response field with the service's own codes.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION    = -1001;
    public static final int IABHELPER_BAD_RESPONSE        = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED  = -1004;
    public static final int IABHELPER_USER_CANCELLED      = -1005;
    public static final int IABHELPER_NOT_SET_UP          = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final int    API_VERSION           = 3;
    private static final String TAG                   = "IabHelper";
    /**
     * Bundle keys read from the service's replies or written into its requests; they have to match
     * the names the billing service uses exactly.
     */
    private static final String RESPONSE_CODE         = "RESPONSE_CODE";
    private static final String DETAILS_LIST          = "DETAILS_LIST";
    private static final String ITEM_ID_LIST          = "ITEM_ID_LIST";
    private static final String BUY_INTENT            = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA   = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE  = "INAPP_DATA_SIGNATURE";
    private static final String PURCHASE_DATA_LIST    = "INAPP_PURCHASE_DATA_LIST";
    private static final String SIGNATURE_LIST        = "INAPP_DATA_SIGNATURE_LIST";
    private static final String CONTINUATION_TOKEN    = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        /** The inventory holds what was read before any failure; it is never null. */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener
    {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * mSetupDone becomes true only after isBillingSupported answers OK. mAsyncInProgress is raised
     * and lowered around each operation. mDisposed stops queued UI callbacks and a late service
     * connection.
     */
    protected boolean mSetupDone       = false;
    protected boolean mAsyncInProgress = false;
    protected boolean mDisposed        = false;

    private Context                       mContext;
    private String                        mSignatureBase64;
    private IInAppBillingService          mService;
    private ServiceConnection             mServiceConn;
    /**
     * Bound to the main looper, so every listener callback posted through postToUi runs on the UI
     * thread whichever thread created the helper.
     */
    private Handler                       mHandler = new Handler(Looper.getMainLooper());
    /**
     * The purchase flow in progress: handleActivityResult matches against mRequestCode and clears
     * mPurchaseListener, so one result is delivered only once.
     */
    private int                           mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey)
    {
        // The application context is kept rather than the caller's context, so the helper and its
        // service binding do not hold on to an activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds to the billing service and checks that it supports in-app items. The listener gets
     * the result once the service answers, or at once when no service is there.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // A second call after a successful setup answers at once without binding again.
        if (mSetupDone)
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Already set up."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Dropping the reference makes later calls report IABHELPER_NOT_SET_UP instead of
                // using a dead binder, while mSetupDone stays true.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // A connection that arrives after the helper was disposed is ignored, and the
                // listener is never called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null)
                {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service did not answer."));
                    return;
                }
                int response;
                try
                {
                    // Asks whether API version 3 supports the inapp item type for this package;
                    // any non-zero code is passed to the listener unchanged as the setup result.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                }
                catch (RemoteException e)
                {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup."));
                    return;
                }
                if (response != BILLING_RESPONSE_RESULT_OK)
                {
                    listener.onIabSetupFinished(new IabResult(response, "In-app billing v3 not supported."));
                    return;
                }
                // Set before the listener runs, so the listener can start queries or purchases
                // right away.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        // If no service resolves or bindService returns false, the listener hears
        // BILLING_UNAVAILABLE now. Otherwise the answer comes later from onServiceConnected.
        if (services == null || services.isEmpty() || !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Reads owned purchases, and with querySkuDetails the details of those and of moreSkus, on a
     * worker thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener)
    {
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // The query blocks on service calls, so it runs on its own thread. The listener
                // receives whatever the Inventory holds, even on failure.
                final Inventory inv = new Inventory();
                final IabResult result = queryInventory(inv, querySkuDetails, moreSkus);
                // The flag is lowered on the worker thread before the callback is posted, so the
                // listener may start the next operation.
                flagEndAsync();
                postToUi(new Runnable() { @Override public void run() { listener.onQueryInventoryFinished(result, inv); } });
            }
        }, TAG).start();
    }

    /**
     * Asks the service for a buy intent and starts it for a result. The outcome arrives through
     * handleActivityResult, which the activity must call from its onActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
    {
        // Checked before flagStartAsync, so a call made before setup leaves the async flag
        // untouched.
        if (!mSetupDone || mService == null)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        flagStartAsync("launchPurchaseFlow");
        try
        {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // getResponseCode treats a reply without RESPONSE_CODE as OK.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // Stored before the intent is started so handleActivityResult can recognise the
            // result; on a send failure the listener is cleared again below.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // new Intent() and the zero values pass no fill-in data or flags to the buy screen.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e)
        {
            mPurchaseListener = null;
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
        catch (RemoteException e)
        {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Returns false when the result is not the one of a running purchase flow. Otherwise checks
     * the purchase data and its signature and calls the purchase listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes, or with no purchase pending, are left to the caller. A
        // second delivery of the same result also returns false because the listener was already
        // cleared.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Listener and flag are cleared before any callback, so the listener may start a new
        // purchase from inside it.
        flagEndAsync();

        if (resultCode != Activity.RESULT_OK)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled."), null);
            return true;
        }
        // Missing data counts as a bad response. A reply that says OK but lacks
        // INAPP_PURCHASE_DATA is reported as IABHELPER_BAD_RESPONSE rather than 0, so it never
        // looks successful: response 0 with no data gives -1002, while any non-zero service code
        // is passed through.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature    = data == null ? null : data.getStringExtra(INAPP_DATA_SIGNATURE);
        if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null)
        {
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Purchase failed."), null);
            return true;
        }
        Purchase purchase;
        try
        {
            // Parsing comes before verification, so a failed check can still hand the parsed
            // purchase to the listener along with IABHELPER_VERIFICATION_FAILED.
            purchase = new Purchase(purchaseData, signature);
        }
        catch (JSONException e)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // Verification uses the raw purchaseData string, not the parsed JSON, since the signature
        // covers those exact bytes.
        if (!verifyPurchase(purchaseData, signature))
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
    {
        // The single purchase is wrapped in a one-element list so both overloads share one worker;
        // the single listener later reads element 0.
        consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
    {
        // An empty list still posts a callback, with two empty lists.
        consumeAsyncInternal(purchases, null, listener);
    }

    /**
     * Marks an operation as running; the name is used only in the debug log.
     */
    protected void flagStartAsync(String operation)
    {
        Log.d(TAG, "Starting async operation: " + operation);
        mAsyncInProgress = true;
    }

    protected void flagEndAsync()
    {
        mAsyncInProgress = false;
    }

    /**
     * Consumes the purchases in order on one worker thread, storing one IabResult per purchase at
     * the same index, then posts the callback. The public overloads pass exactly one non-null
     * listener.
     */
    private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener single,
                                      final OnConsumeMultiFinishedListener multi)
    {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases)
                {
                    results.add(consume(purchase));
                }
                flagEndAsync();
                postToUi(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The single overload always passes a one-element list, so index 0 is its
                        // only purchase.
                        if (single != null) single.onConsumeFinished(purchases.get(0), results.get(0));
                        if (multi != null) multi.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Runs on the worker thread. The service's response code becomes the result directly, so only
     * 0 counts as consumed.
     */
    private IabResult consume(Purchase purchase)
    {
        if (!mSetupDone || mService == null)
        {
            return new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
        }
        try
        {
            // The purchase token from the purchase JSON identifies what to consume; when the JSON
            // has none, optString gave the empty string.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed sku " : "Error consuming sku ") + purchase.getSku());
        }
        catch (RemoteException e)
        {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        }
    }

    /**
     * Fills inv in place, so after an early return it keeps the purchases read from earlier pages.
     * A signature failure does not stop the query: bad items are skipped, and the failure is
     * reported only after owned items and details have been read.
     */
    private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus)
    {
        if (!mSetupDone || mService == null)
        {
            return new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
        }
        try
        {
            boolean verificationFailed = false;
            String continueToken = null;
            // The service returns owned items in pages. Each reply's continuation token is passed
            // to the next call until it comes back null or empty.
            do
            {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK)
                {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> dataList = owned.getStringArrayList(PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(SIGNATURE_LIST);
                // Data and signature lists are paired by index, so differing lengths make the
                // whole reply unusable.
                if (dataList == null || signatureList == null || dataList.size() != signatureList.size())
                {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response when querying owned items.");
                }
                for (int i = 0; i < dataList.size(); ++i)
                {
                    if (verifyPurchase(dataList.get(i), signatureList.get(i)))
                    {
                        // Only verified purchases reach the inventory. A later purchase with the
                        // same sku replaces the earlier one in Inventory's map.
                        inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                    }
                    else
                    {
                        Log.w(TAG, "Purchase signature verification failed, item not added: " + dataList.get(i));
                        verificationFailed = true;
                    }
                }
                continueToken = owned.getString(CONTINUATION_TOKEN);
            } while (continueToken != null && continueToken.length() > 0);

            if (querySkuDetails)
            {
                // Details are requested for the owned skus plus moreSkus, without duplicates:
                // owned [a] with moreSkus [a, b] gives [a, b]. With no skus at all, the details
                // call is skipped.
                ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus());
                if (moreSkus != null)
                {
                    for (String sku : moreSkus)
                    {
                        if (!skus.contains(sku)) skus.add(sku);
                    }
                }
                if (!skus.isEmpty())
                {
                    Bundle query = new Bundle();
                    query.putStringArrayList(ITEM_ID_LIST, skus);
                    Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                    ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST);
                    // A reply without DETAILS_LIST is an error; if its code still says OK, it is
                    // turned into IABHELPER_BAD_RESPONSE.
                    if (detailsList == null)
                    {
                        int response = getResponseCode(details);
                        return new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Error refreshing inventory (querying prices of items).");
                    }
                    for (String json : detailsList)
                    {
                        inv.addSkuDetails(new SkuDetails(json));
                    }
                }
            }
            // Reported last, so when the listener sees this failure the inventory already holds
            // every verified purchase and any details.
            if (verificationFailed)
            {
                return new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchase signatures).");
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        }
        catch (RemoteException e)
        {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        }
        catch (JSONException e)
        {
            // Thrown by the Purchase or SkuDetails constructor when a JSON string is malformed or
            // lacks productId.
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData made with the key
     * whose X.509 form is mSignatureBase64.
     */
    private boolean verifyPurchase(String signedData, String signature)
    {
        // Null data, or a null or empty signature, fails at once without touching the key.
        if (signedData == null || signature == null || signature.length() == 0) return false;
        try
        {
            // The key is decoded and rebuilt on every call. A malformed key throws and is caught
            // below, so each such call returns false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            // Any exception, whether from a bad key, an undecodable signature or an unavailable
            // algorithm, counts as failed verification.
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void postToUi(Runnable r)
    {
        // After disposal, results that finish on a worker thread are dropped instead of reaching
        // the listener.
        if (!mDisposed) mHandler.post(r);
    }

    private static int getResponseCode(Bundle b)
    {
        // Derives a reply's code: a null bundle gives IABHELPER_BAD_RESPONSE, an absent
        // RESPONSE_CODE gives 0 (OK), any Number such as an Integer or Long gives its int value,
        // and any other type also gives OK.
        if (b == null) return IABHELPER_BAD_RESPONSE;
        Object o = b.get(RESPONSE_CODE);
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }
}
