package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the MobileAppTracker ad-tracking SDK (not served; its servers can't be had): it
 * keeps the ids and referral set on it and logs each measurement with them.
 */
public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";

    private final String advertiserId;
    private String userId;
    private String googleAdvertisingId;
    private boolean limitAdTracking;
    private String androidId;
    private String referralUrl;
    private String referralSource;

    private MobileAppTracker(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    /**
     * The conversion key is ignored, and each call builds a new tracker, whereas the SDK keeps one
     * shared instance and uses the key for its requests.
     */
    public static MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        Log.i(TAG, "init " + context.getPackageName() + " advertiser " + advertiserId);
        return new MobileAppTracker(advertiserId);
    }

    private synchronized void measure(String what) {
        Log.i(TAG, "measure " + advertiserId + ": " + what + " user=" + userId + " gaid=" + googleAdvertisingId + " android_id=" + androidId
                + " referral=" + referralUrl + " source=" + referralSource);
    }

    public void measureEvent(MATEvent event) {
        measure(event.toString());
    }

    public void measureSession() {
        measure("session");
    }

    public synchronized void setGoogleAdvertisingId(String id, boolean isLimitAdTrackingEnabled) {
        googleAdvertisingId = id;
        limitAdTracking = isLimitAdTrackingEnabled;
        Log.i(TAG, "google advertising id " + id + " limited " + limitAdTracking);
    }

    /**
     * The flag is only logged here, not kept.
     */
    public synchronized void setAppAdTrackingEnabled(boolean enabled) {
        Log.i(TAG, "app ad tracking " + enabled);
    }

    public synchronized void setAndroidId(String id) {
        androidId = id;
        Log.i(TAG, "android id " + id);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id " + id);
    }

    public synchronized void setReferralUrl(String url) {
        referralUrl = url;
        Log.i(TAG, "referral url " + url);
    }

    /** The referring app is the one that started the activity, when it is known. */
    public synchronized void setReferralSources(Activity activity) {
        referralSource = activity.getCallingPackage();
    }
}
