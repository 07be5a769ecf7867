/*
 * Receives Parse push broadcasts and parses the JSON carried in the com.parse.Data extra, tagging
 * it as a push with the app's running state. It then either hands it to native code on the GL
 * thread when the activity is visible or posts it through NotificationReceiver.showNotification.
 */
package com.sylarix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public class ParsePushReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "SylarixParse";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			JSONObject jsonData = new JSONObject(intent.getExtras().getString("com.parse.Data"));
			SylarixActivity activity = Sylarix.getActivity();
			final String payload = jsonData.optString("payload");
			boolean appWasInterrupted = activity == null;
			jsonData.put("type", "push");
			jsonData.put("appStatus", appWasInterrupted ? "launchedNow" : "alreadyRunning");
			final int appStatus = appWasInterrupted ? 1 : 0;
			if (activity != null && activity.isVisible) {
				Sylarix.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						// Type code 1 marks a push, against 0 for local notifications.
						Sylarix.nativeOnNotificationReceived(1, appStatus, payload, jsonData);
					}
				});
			} else {
				// The push data must hold "message" and "sound" for a notification to appear.
				NotificationReceiver.showNotification(context, jsonData);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG,"ParseReceiver Exception: " + e.getMessage());
		}
	}
}
