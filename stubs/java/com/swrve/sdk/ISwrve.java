package com.swrve.sdk;

import android.app.Activity;

/**
 * Stand-in for the Swrve analytics SDK (not served): the instance's called members.
 */
public interface ISwrve {
    void onCreate(Activity activity);

    void onResume(Activity activity);

    void onPause();

    void onDestroy(Activity activity);

    String getUserId();

    void iapPlay(String productId, double productPrice, String currency, SwrveIAPRewards rewards,
            String purchaseData, String dataSignature);

    void sendQueuedEvents();

    void clearCachedEvents();
}
