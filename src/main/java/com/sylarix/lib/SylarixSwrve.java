package com.sylarix.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.swrve.sdk.ISwrve;
import com.swrve.sdk.config.SwrveConfig;

/**
 * Swrve session of the game activity. Registered as lifecycle callbacks, it starts the SDK
 * instance when the activity is created and hands resume, pause and destroy on to it. The session
 * is active while the activity is resumed; CommonUtils' send timer sends the queued events then.
 */
public class SylarixSwrve implements LifeCycleActivity.ILifecycleCallbacks {
	private static ISwrve sInstance = null;
	private static boolean sSessionActive = false;

	private final int mAppId;
	private final String mApiKey;
	private final String mStore;

	public SylarixSwrve(int appId, String apiKey, String store) {
		mAppId = appId;
		mApiKey = apiKey;
		mStore = store;
	}

	public static synchronized boolean isSessionActive() {
		return sInstance != null && sSessionActive;
	}

	public static synchronized void sendQueuedEvents() {
		if (sInstance != null) {
			sInstance.sendQueuedEvents();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		SwrveConfig config = new SwrveConfig();
		config.setAppStore(mStore);
		synchronized (SylarixSwrve.class) {
			sInstance = SwrveSDKWrapper.recreateInstance(activity, activity.getApplicationContext(), mAppId, mApiKey, config);
			sInstance.onCreate(activity);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		synchronized (SylarixSwrve.class) {
			sInstance.onResume(activity);
			sSessionActive = true;
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		synchronized (SylarixSwrve.class) {
			sSessionActive = false;
			sInstance.onPause();
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		synchronized (SylarixSwrve.class) {
			sSessionActive = false;
			sInstance.onDestroy(activity);
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onNewIntent(Intent intent) {
	}
}
