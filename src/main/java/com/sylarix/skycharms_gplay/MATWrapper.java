/*
 * Static wrapper around one MobileAppTracker instance. Every tracking method does nothing until
 * startMAT has run, and a referral URL received earlier is buffered and replayed at start. A
 * background thread reports the Google advertising ID, falling back to the device ANDROID_ID when
 * that lookup fails.
 */
package com.sylarix.skycharms_gplay;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.sylarix.lib.Sylarix;

import java.io.IOException;
import java.util.ArrayList;

public class MATWrapper {
	
	/**
	 * Holds a URL that arrived before startMAT; only the latest one is kept, and it is cleared
	 * once replayed.
	 */
	private static String referralUrl = null;
	
	private static MobileAppTracker mMAT = null;
	
	public static void startMAT(String advertiserId, String advertiserKey) {
		final Context ctx = Sylarix.getActivity().getApplicationContext();
		mMAT = MobileAppTracker.init(ctx, advertiserId, advertiserKey);
		// Replays a URL buffered by handleOpenUrl; the tracker is already set, so the call
		// forwards it directly.
		if (referralUrl!=null) {
			MATWrapper.handleOpenUrl(referralUrl);
			referralUrl = null;
		}
		// The advertising ID lookup blocks and may not run on the main thread, so it runs here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdvertisingIdClient.Info idInfo = null;
				try {
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
					mMAT.setGoogleAdvertisingId(idInfo.getId(), idInfo.isLimitAdTrackingEnabled());
					mMAT.setAppAdTrackingEnabled(!idInfo.isLimitAdTrackingEnabled());
				} catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NullPointerException e) {
					// Any lookup failure, including null info, sends ANDROID_ID instead of the
					// advertising ID.
					mMAT.setAndroidId(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
				}
			}
		}).start();
	}

	public static boolean isStarted() {
		return mMAT!=null;
	}
	
    public static void setUserId(String userId) {
    	if (mMAT!=null) mMAT.setUserId(userId);
    }
    
	public static void trackEvent(String eventName) {
		if (mMAT!=null) mMAT.measureEvent(new MATEvent(eventName));
	}

	public static void measureSession() {
		if (mMAT!=null) {
			mMAT.setReferralSources(Sylarix.getActivity());
			mMAT.measureSession();
		}
	}

	public static void trackAchievedLevel(int level) {
		if (mMAT!=null) {
			// Each level sends two events; for example, level 7 sends level_achieved with level 7
			// and attribute "7", plus AchievedLevel7.
			mMAT.measureEvent(new MATEvent("level_achieved").withLevel(level).withAttribute1(Integer.toString(level)));
			mMAT.measureEvent(new MATEvent("AchievedLevel" + Integer.toString(level)));
		}
	}
	
	public static void trackPurchase(String sku, float priceValue, String currencyCode, String title, String signedData, String signature) {
		if (mMAT!=null) {
			try {
				ArrayList<MATEventItem> itemsList = new ArrayList<>();
				// One item with quantity 1 whose unit price and revenue both equal priceValue; the
				// event-level revenue is set to 0.0.
				itemsList.add(new MATEventItem(sku).withUnitPrice(priceValue).withQuantity(1).withRevenue(priceValue));
				mMAT.measureEvent(new MATEvent("purchase").withEventItems(itemsList).withRevenue(0.0)
						.withCurrencyCode(currencyCode)
						.withAdvertiserRefId(sku)
						.withReceipt(signedData, signature));
			}
			catch (Exception e) {
				// Failures are logged and not rethrown, so a tracking error does not reach the
				// purchase flow.
				Log.e("SkyCharms trackPurchase", e.toString(), e);
			}
		}
	}

	public static void handleOpenUrl(String url) {
		// Before startMAT the URL is buffered rather than dropped.
		if (mMAT!=null) {
			mMAT.setReferralUrl(url);
		}
		else {
			referralUrl = url;
		}
	}
}
