/*
 * Builds a JSON purchase event from a receipt, signature, price and currency, then POSTs it to the
 * given URL on a new background thread. The body combines app settings from GlobalConstants with
 * device identifiers: the attribution ID when the library returns one, otherwise a SHA-1 hex hash
 * of ANDROID_ID plus the app ID. Only an HTTP 200 reply counts as validated. Any other status, and
 * any exception while building or sending the request, makes the thread log the plain SDK purchase
 * event through SylarixFacebook instead.
 */
package com.sylarix.skycharms;

import android.content.Context;
import android.util.Log;

import com.facebook.Settings;
import com.facebook.internal.AttributionIdentifiers;
import com.sylarix.lib.GlobalConstants;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixFacebook;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackPurchaseFB {

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;

    /**
     * Returns at once and starts a separate unpooled thread for each call, so the network round
     * trip never runs on the caller's thread. The parameters are final so the anonymous Runnable
     * can capture them.
     */
    public static void logPurchaseWithValidation(final String trackingUrl, final float price, final String currencyCode, final String reciept, final String recieptSignature) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("PlyrixEngine", "start purchase validation");
                HttpURLConnection conn = null;
                // Starts false, so an exception at any step before the status check still reaches
                // the fallback at the end.
                boolean isValid = false;
                try {
                    Context context = Sylarix.getContext();

                    JSONObject jsonObject = new JSONObject();

                    // The same app ID is sent as "appid" and appended to ANDROID_ID before hashing
                    // in getAndroidAdvertiserId.
                    String appId = GlobalConstants.getString("FacebookAppPageID", "");
                    jsonObject.put("appid", appId);
                    jsonObject.put("receipt", reciept);
                    jsonObject.put("signature", recieptSignature);

                    String uniqueDeviceId = getAndroidAdvertiserId(context, appId);

                    AttributionIdentifiers attributionIdentifiers = AttributionIdentifiers.getAttributionIdentifiers(context);

                    // The attribution ID takes priority and is the only case that also sends
                    // advertiser_tracking_enabled, the inverse of isTrackingLimited. With only the
                    // hashed ID, that flag is left out. With neither, there is no advertiser_id.
                    if (attributionIdentifiers != null && attributionIdentifiers.getAttributionId() != null) {
                        jsonObject.put("advertiser_id", attributionIdentifiers.getAttributionId());
                        jsonObject.put("advertiser_tracking_enabled", !attributionIdentifiers.isTrackingLimited());
                    } else if(uniqueDeviceId != null) {
                        jsonObject.put("advertiser_id", uniqueDeviceId);
                    }

                    // Inverted, so true means event and data usage is not limited.
                    jsonObject.put("application_tracking_enabled", !Settings.getLimitEventAndDataUsage(context));
                    jsonObject.put("bundle_id", context.getPackageName());

                    String bundleVersion = GlobalConstants.getString("fbtracking_app_version", "");
                    // Throwing here lands in the catch below, so no request is sent and the
                    // fallback purchase event is logged.
                    if(bundleVersion.isEmpty()) {
                        throw new RuntimeException("fbtracking_app_version is empty");
                    }

                    jsonObject.put("bundle_version", bundleVersion);

                    JSONObject jsonEvent = new JSONObject();
                    jsonEvent.put("fb_currency", currencyCode);
                    jsonEvent.put("_eventName", "fb_mobile_purchase");
                    // Whole seconds, because integer division truncates: 12345 ms gives 12.
                    jsonEvent.put("_logTime", System.currentTimeMillis()/1000);
                    jsonEvent.put("_valueToSum", price);
                    jsonEvent.put("_appVersion", GlobalConstants.getString("fbtracking_app_version", "?"));

                    // The events array always holds exactly this one purchase event.
                    JSONArray jsonArrayEvents = new JSONArray();
                    jsonArrayEvents.put(jsonEvent);

                    jsonObject.put("events", jsonArrayEvents);

                    String jsonString = jsonObject.toString();
                    // The cast needs an http or https URL. Any other scheme raises
                    // ClassCastException, which the catch turns into the fallback.
                    conn = (HttpURLConnection) new URL(trackingUrl).openConnection();
                    // Each wait is capped at 5 s. A timeout throws into the catch, and the event
                    // is then logged through the fallback.
                    conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    conn.setReadTimeout(READ_TIMEOUT_MS);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream output = new BufferedOutputStream(conn.getOutputStream());
                    output.write(jsonString.getBytes());
                    output.flush();
                    output.close();

                    // Only exactly 200 passes, so replies such as 201 or 204 also trigger the
                    // fallback.
                    isValid = (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
                    if( ! isValid ) {
                        Log.e("PlyrixEngine", "Validation failed: " + Integer.toString(conn.getResponseCode()) + " " + conn.getResponseMessage());
                    }
                } catch (Exception e) {
                    Log.e("PlyrixEngine", e.toString());
                } finally {
                    // Runs in finally, so the connection is released whether the request
                    // succeeded, failed or threw.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // Fall back to the plain SDK purchase event when validation did not succeed
                if( ! isValid ) {
                    // Runs when isValid is still false, so the purchase is still reported through
                    // the SDK when validation was refused or never completed.
                    SylarixFacebook.logPurchase(price, currencyCode);
                }
            }
        });

        thread.start();
    }

    /**
     * Returns the 40-character SHA-1 hex of ANDROID_ID followed by appId. Returns null if
     * ANDROID_ID is null or SHA-1 is unavailable.
     */
    private static String getAndroidAdvertiserId(Context context, String appId) {
        final String androidId = android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        return androidId == null ? null : sha1hash(androidId + appId);
    }

    private static String sha1hash(String key) {
        return hashWithAlgorithm("SHA-1", key);
    }

    private static String hashWithAlgorithm(
            String algorithm,
            String key) {
        return hashWithAlgorithm(algorithm, key.getBytes());
    }

    private static String hashWithAlgorithm(
            String algorithm,
            byte[] bytes) {
        MessageDigest hash = null;
        try {
            hash = MessageDigest.getInstance(algorithm);

        } catch (NoSuchAlgorithmException e) {
            // This null passes back through sha1hash to getAndroidAdvertiserId, so the hashed ID
            // is then left out of the body.
            return null;
        }
        return hashBytes(hash, bytes);
    }

    private static String hashBytes(MessageDigest hash, byte[] bytes) {
        hash.update(bytes);
        byte[] digest = hash.digest();
        StringBuilder builder = new StringBuilder();
        // Each byte becomes two lowercase hex digits, high nibble first. Masking with 0xf drops
        // sign extension, so byte -1 (0xFF) gives "ff" and 0x0A gives "0a". SHA-1's 20 bytes give
        // 40 characters.
        for (byte b : digest) {
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString((b >> 0) & 0xf));
        }
        return builder.toString();
    }
}
