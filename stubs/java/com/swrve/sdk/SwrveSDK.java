package com.swrve.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.swrve.sdk.config.SwrveConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Swrve analytics SDK (not served; the Swrve servers can't be had). The instance
 * queues its events and "sends" them by writing them to its log; it has a user id once started.
 */
public class SwrveSDK {
    private static final String TAG = "SwrveSDK";

    protected static ISwrve instance;

    protected SwrveSDK() {
    }

    public static synchronized ISwrve createInstance(Context context, int appId, String apiKey, SwrveConfig config) {
        if (instance == null) {
            instance = new Swrve(context, appId, apiKey, config);
        }
        return instance;
    }

    protected static void checkInstanceCreated() {
        if (instance == null) {
            throw new RuntimeException("Please call SwrveSDK.createInstance first");
        }
    }

    static class Swrve implements ISwrve {
        private final Context context;
        private final int appId;
        private final String apiKey;
        private final SwrveConfig config;
        private final List<String> events = new ArrayList<String>();
        private String userId;

        Swrve(Context context, int appId, String apiKey, SwrveConfig config) {
            this.context = context;
            this.appId = appId;
            this.apiKey = apiKey;
            this.config = config;
        }

        private synchronized void queue(String event) {
            events.add(event);
        }

        /** The user id is kept in the SDK's own preferences, so it stays the same across starts. */
        public void onCreate(Activity activity) {
            SharedPreferences prefs = context.getSharedPreferences("swrve_prefs", Context.MODE_PRIVATE);
            String id = prefs.getString("user_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("user_id", id).apply();
            }
            userId = id;
            Log.i(TAG, "started app " + appId + " store " + (config == null ? null : config.getAppStore())
                    + " sender " + (config == null ? null : config.getSenderId()) + " user " + userId);
        }

        public void onResume(Activity activity) {
            queue("session_start");
        }

        public void onPause() {
            queue("session_end");
            sendQueuedEvents();
        }

        public void onDestroy(Activity activity) {
            sendQueuedEvents();
        }

        public String getUserId() {
            return userId;
        }

        /**
         * The receipt and signature are not checked and the rewards are ignored; Swrve validates
         * the purchase on its servers.
         */
        public void iapPlay(String productId, double productPrice, String currency, SwrveIAPRewards rewards,
                String purchaseData, String dataSignature) {
            queue("iap product=" + productId + " price=" + productPrice + " currency=" + currency
                    + " receipt=" + purchaseData + " signature=" + dataSignature);
        }

        /**
         * Events are only logged and then dropped, and the queue lives in memory; the SDK stores
         * unsent events on the device and posts them to its servers.
         */
        public synchronized void sendQueuedEvents() {
            for (String event : events) {
                Log.i(TAG, "send " + apiKey + " user " + userId + ": " + event);
            }
            events.clear();
        }

        public synchronized void clearCachedEvents() {
            events.clear();
        }
    }
}
