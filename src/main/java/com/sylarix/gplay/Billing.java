/*
 * Implements the engine's billing interface on top of IabHelper, turning Play in-app billing
 * results into SylarixBilling native callbacks. initAndRequestData stores the SKU list and runs
 * setup, whose success starts an inventory query; the inventory listener reports item details to
 * native and then hands every owned purchase to processMultiplePurchases. A purchase from
 * requestPurchase goes to processSinglePurchase, and on both paths a purchase is consumed only
 * when the native purchase handler returns true, with results reported through the consume
 * listeners. IabHelper calls run on the UI thread and native calls on the GL thread; query,
 * purchase and consume steps are skipped, with no native callback, while mAsyncInProgress is set.
 */
package com.sylarix.gplay;

import android.app.Activity;
import android.util.Log;

import com.sylarix.gplay.billing.IabHelper;
import com.sylarix.gplay.billing.IabResult;
import com.sylarix.gplay.billing.Inventory;
import com.sylarix.gplay.billing.Purchase;
import com.sylarix.gplay.billing.SkuDetails;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixBilling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bridges IabHelper to SylarixBilling. IabHelper calls are made on the UI thread, and every native
 * callback is posted to the GL thread.
 */
public class Billing extends IabHelper
    implements SylarixBilling.IBilling  
{
    /**
     * The request code can be any number.
     */
    public static final int RC_REQUEST = 9051;
    
    private static final String TAG               = "SylarixEngine (GPlay)";
    /**
     * Used to build IabHelper, to post work to the UI thread and to launch the purchase flow.
     */
    private Activity            mActivity         = null;
    /**
     * Rebuilt on each successful inventory query, with one entry per SKU whose details were found;
     * null until the first such query, and searched by getSkuDetails.
     */
    private ArrayList<SylarixBilling.ItemDetails> mItems;
    /**
     * Static, and set only by initAndRequestData. Both setup's callback and mInventoryListener
     * query and iterate this list.
     */
    private static List<String> skus;                    
    
    /**
     * Setup is not started here; it waits for initAndRequestData or requestData.
     */
    public Billing(Activity act, String base64EncodedPublicKey)
    {
        super (act, base64EncodedPublicKey);
        
        //Init
        mActivity = act;
        // Registers with SylarixBilling as soon as the object is built.
        SylarixBilling.init(this);        
    }

    /**
     * Tries to setup billing system.
     */
    private void setup()
    {        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        startSetup(new OnIabSetupFinishedListener() {
                // On failure, native receives a null item list, the same signal as a failed
                // inventory query.
                public void onIabSetupFinished(IabResult result) {                    
                    if (!result.isSuccess()) 
                    {
                        // Oh noes, there was a problem.
                        Log.e(TAG, "Billing - onIabSetupFinished(): fail");
                        Log.e(TAG, "Billing - " + result.getMessage());
                        Sylarix.runOnGLThread( new Runnable() { @Override public void run() {SylarixBilling.nativeOnDataResponse(null);} } );
                        return;
                    }                    
                    Log.d(TAG, "Billing - onIabSetupFinished(): success");
                    // Setup is complete. Now we can query the inventory, unless another async operation is running.
                    if (!mAsyncInProgress) 
                    {
                        // The flag is true here, where mInventoryListener reads SKU details, and
                        // false in consumeProduct, which reads only the owned purchase.
                        queryInventoryAsync(true, skus, mInventoryListener);
                    }
                }
            });
    }
    
    /**
     * Runs on the UI thread; a later call replaces skus for every query that follows.
     */
    @Override
    public void initAndRequestData(final String[] skusArray)
    {                
        mActivity.runOnUiThread(new Runnable() {
            @Override public void run() {                
                // skus must be assigned before setup(), because the setup callback queries with
                // it. Arrays.asList gives a fixed-size list backed by skusArray.
                skus = Arrays.asList(skusArray);                
                setup();
            }
        });
    }
    
    @Override
    protected void flagStartAsync(String operation) 
    {
        super.flagStartAsync(operation);
        Sylarix.runOnGLThread(new Runnable() { @Override public void run() { } });        
    }

    @Override
    protected void flagEndAsync()
    {
        super.flagEndAsync();
        Sylarix.runOnGLThread(new Runnable() { @Override public void run() { } });        
    }
    
    @Override
    public void requestPurchase(final String productId, final String developerPayload)
    {
        mActivity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run()
            {
                // A purchase requested while another IabHelper operation runs is dropped here, and
                // native gets no purchase response for it.
                if (mAsyncInProgress) 
                {
                    // async operation in progress
                    return;
                }
                // RC_REQUEST tags the purchase activity, and the outcome arrives in
                // mPurchaseFinishedListener.
                launchPurchaseFlow (mActivity, productId, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
            }
        });
    }
    
    @Override
    public void consumeProduct(final String productId)
    {
        mActivity.runOnUiThread(new Runnable() 
        {
            @Override public void run() 
            {                
                if (mAsyncInProgress) 
                {
                    // async operation in progress
                    return; 
                }
               
                // Querying just this SKU yields the owned Purchase object that consumeAsync
                // requires.
                List<String> skusList = new ArrayList<String> ();
                skusList.add(productId);    
                final IabHelper.QueryInventoryFinishedListener ownedPurchaseListener = new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
                    {
                        if (mDisposed) return;

                        Purchase purchase = inventory.getPurchase(productId);
                        // orderId stays empty when the SKU is not owned, so the failure report
                        // still names the product.
                        String orderId = "";
                        if (purchase != null) orderId = purchase.getOrderId();
                        final SylarixBilling.PurchaseDetails pDetails = new SylarixBilling.PurchaseDetails(productId,orderId,1);
                        
                        // A failed query and an unowned product both report a failed consume with
                        // last set to true, as for a single consume.
                        if (result.isFailure() || purchase == null) 
                        {
                            Log.e(TAG, "Billing - Consuming of sku=" + productId + " failed");
                            Sylarix.runOnGLThread(new Runnable() { @Override public void run() {SylarixBilling.nativeOnConsumeResponse(pDetails, false, true);} });
                        }
                        else {
                            // On success the result goes through mConsumeFinishedListener, the
                            // same listener processSinglePurchase uses.
                            consumeAsync(purchase, mConsumeFinishedListener);
                        }
                    }
                };
                queryInventoryAsync(false, skusList, ownedPurchaseListener);                
            }
        });
    }
    
    @Override
    public void requestData()
    {
        mActivity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run()
            {
                // Setup queries the inventory itself when it succeeds, so returning here still
                // leads to a data response unless another operation is running.
                if (!mSetupDone) 
                {
                    //setup needed
                    setup();
                    return; 
                }
                if (mAsyncInProgress) 
                {
                    // async operation in progress
                    return;
                }                
                queryInventoryAsync(true, skus, mInventoryListener);
            }
        });
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    private QueryInventoryFinishedListener mInventoryListener = new QueryInventoryFinishedListener() 
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {                
            // Callbacks that arrive after dispose send nothing to native.
            if (mDisposed) return;
            if (result.isFailure()) 
            {
                Log.e(TAG, "Billing - Query inventory: fail (" + result.toString() + ")");
                // A null array tells native that no item data is available.
                Sylarix.runOnGLThread( new Runnable() { @Override public void run() {SylarixBilling.nativeOnDataResponse(null);} } );
                return;
            }
            
            Log.d(TAG, "Billing - Query inventory: success");
                    
            mItems = new ArrayList<SylarixBilling.ItemDetails>();
            
            // Items follow the order of skus; a SKU without details is logged and left out, so
            // native may get fewer items than it asked for.
            for (String sku : skus) 
            {
                SkuDetails details = inventory.getSkuDetails(sku);
                if (details == null) 
                {
                    Log.e(TAG, "Billing - getSkuDetails returns null. Sku=" + sku + " not found.");                    
                    continue;
                }                
               
                boolean isOwned = inventory.hasPurchase(sku);                
                float priceNumeric = 0.0f;
                try 
                {
                    // Price micros are millionths of the currency unit, so "990000" becomes 0.99;
                    // a value that fails to parse leaves 0.
                    priceNumeric = (float) (1.0e-6 * Double.parseDouble(details.getPriceMicros()));
                }
                catch (Exception e) 
                {
                }                
                
                SylarixBilling.ItemDetails item = new SylarixBilling.ItemDetails(sku, details.getPrice(), priceNumeric, details.getTitle(), details.getDescription(), 
                                                   details.getCurrencyCode(), isOwned);
                mItems.add(item);
                // Set once per found item, so after the loop it holds the currency of the last
                // one.
                SylarixBilling.setIsoCurrencyCode(details.getCurrencyCode());                
            }
            // This post is queued before the one processMultiplePurchases makes below, so item
            // data is sent ahead of the purchase responses.
            Sylarix.runOnGLThread( new Runnable() { @Override public void run() { SylarixBilling.nativeOnDataResponse(mItems.toArray(new SylarixBilling.ItemDetails[mItems.size()])); } } );               
                       
            // process all purchased items and consume them on server
            List<Purchase> purchases = inventory.getAllPurchases();
            // An empty list is still passed on; processMultiplePurchases then asks native nothing
            // and consumes nothing.
            processMultiplePurchases(purchases);
        }
    };
    
	// Callback for when a purchase is finished
    private OnIabPurchaseFinishedListener mPurchaseFinishedListener = new OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {                
            if (mDisposed) return;                
            if (result.isFailure()) 
            {
                Log.e(TAG, "Billing - Purchase item: fail");
                // A failed flow reports a null purchase to native and consumes nothing.
                Sylarix.runOnGLThread( new Runnable() { @Override public void run() {SylarixBilling.nativeOnPurchaseResponse(null);} } );
                return;
            }
            Log.d(TAG, "Billing - Purchase success: " + purchase);
            processSinglePurchase(purchase);
        }
	};   
    
    /**
     * Called when consumption is complete
     */
    private OnConsumeFinishedListener mConsumeFinishedListener = new OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, final IabResult result) 
        {
            if (mDisposed) return;
            
            // Quantity is 1 here and in every other PurchaseDetails this class builds.
            final SylarixBilling.PurchaseDetails p = new SylarixBilling.PurchaseDetails(purchase.getSku(),purchase.getOrderId(),1);                    
            // last is true because this path consumes exactly one purchase.
            Sylarix.runOnGLThread( new Runnable() { @Override public void run() {
                if (result.isFailure()) {
                    Log.d(TAG, "Billing - Consummation failed");  
                    SylarixBilling.nativeOnConsumeResponse(p, false, true);  
                } 
                else {
                    Log.d(TAG, "Billing - Consummation successful");
                    SylarixBilling.nativeOnConsumeResponse(p, true, true);
                }
            }});         
        }
    };
    
    /**
     * Called when multiple-consumption is complete
     */
    private OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // if we were disposed of in the meantime, quit.
            if (mDisposed) return;

            // purchases and results are parallel lists, read by the same index.
            int i = 0;
            while (i < purchases.size())
            {                
                final Purchase purchase = purchases.get(i);
                final SylarixBilling.PurchaseDetails p = new SylarixBilling.PurchaseDetails(purchase.getSku(),purchase.getOrderId(),1);
                final IabResult res = results.get(i);
                // Marks the final report: with three purchases only index 2 gets true, which
                // closes the batch opened by nativeOnStartMultipleConsuming.
                final boolean last = (i == (purchases.size()-1));
                Sylarix.runOnGLThread( new Runnable() { @Override public void run() {
                    if (res.isFailure()) {
                        Log.d(TAG, "Billing - Consummation failed");  
                        SylarixBilling.nativeOnConsumeResponse(p, false, last);  
                    } 
                    else {
                        Log.d(TAG, "Billing - Consummation successful");
                        SylarixBilling.nativeOnConsumeResponse(p, true, last);
                    }
                }});                
                ++i;
            }
        }
    };
    
    // handler of single purchased item
    private void processSinglePurchase (Purchase purchase)
    {
        final Purchase p = purchase;                
        // Unlike processMultiplePurchases, these details carry the purchase JSON and its
        // signature.
        final String jsonData = purchase.getOriginalJson();
        final String signature = p.getSignature();
        
        int quantity = 1;
        final SylarixBilling.PurchaseDetails d = new SylarixBilling.PurchaseDetails(p.getSku(),p.getOrderId(), quantity);
        d.setData(jsonData);
        d.setDataSignature(signature);        
        
        Sylarix.runOnGLThread( new Runnable() { @Override public void run() 
        {
            // A true return asks for the purchase to be consumed; false leaves it unconsumed and
            // sends no consume response.
            if (SylarixBilling.nativeOnPurchaseResponse(d))
            {
                // Consumption is an IabHelper call, so it goes back to the UI thread; if an
                // operation is running there, the purchase stays unconsumed with no consume
                // response.
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        if (mAsyncInProgress) 
                        {
                            // async operation in progress
                            return; 
                        }
                        consumeAsync(p, mConsumeFinishedListener);
                    }
                });
            }
        }});    
    }
    
    // handler of multiple purchased items
    private void processMultiplePurchases (final List<Purchase> purchases)
    {    	
    	Log.d(TAG, "Billing - restore purchases");

    	//local list
        final List<PurchaseAndPurchaseDetails> info = new ArrayList<PurchaseAndPurchaseDetails>();    	
    	
    	//already dispatched purchases
        for (Purchase purchase : purchases)
        {
            final Purchase p = purchase;                
            
            int quantity = 1;
            // These details hold only SKU, order ID and quantity, with no JSON data or signature.
            final SylarixBilling.PurchaseDetails d = new SylarixBilling.PurchaseDetails(p.getSku(),p.getOrderId(), quantity);
            info.add(new PurchaseAndPurchaseDetails(p, d));
        }
        
        // Native is asked about each purchase in list order on the GL thread, and only approved
        // ones are collected for consumption.
        Sylarix.runOnGLThread( new Runnable() { @Override public void run() 
        {
            final List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
            for(PurchaseAndPurchaseDetails i : info)
            {
                if (SylarixBilling.nativeOnPurchaseResponse(i.details))
                {
                    purchasesToConsume.add(i.purchase);                    
                }
            }
            
            if (!purchasesToConsume.isEmpty())
            {
                // Sent only when at least one purchase is approved, and before any consume result
                // for the batch.
                SylarixBilling.nativeOnStartMultipleConsuming();
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        if (mAsyncInProgress) 
                        {
                            // async operation in progress
                            return; 
                        }                   
                        consumeAsync(purchasesToConsume, mConsumeMultiFinishedListener);
                    }
                });                
            }
        }});
    }
    
    /**
     * Linear search of the last inventory's items, returning null when the SKU was not found
     * there; the ternary lets a null SKU match an item whose SKU is null.
     */
    public SylarixBilling.ItemDetails getSkuDetails(String sku)
    {
    	// Search for sku details
    	for (SylarixBilling.ItemDetails item: mItems)
    	{
    		if (item.getSku() == null ? sku == null : item.getSku().equals(sku))
    		{
    			return item;
    		}
    	}
    	return null;
    }
    
    /**
     * Keeps each purchase next to the details sent to native, so approved details lead back to the
     * Purchase that must be consumed.
     */
    private static class PurchaseAndPurchaseDetails
    {
    	public Purchase purchase;
        public SylarixBilling.PurchaseDetails details;
        
        public PurchaseAndPurchaseDetails(Purchase p, SylarixBilling.PurchaseDetails d)
        {
        	purchase = p;
        	details = d;
        }
    }
}
