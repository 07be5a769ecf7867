/*
 * Handles the alarm broadcast for scheduled local notifications. It loads the stored list and
 * splits it into entries already due and entries still pending. It delivers the due ones, saves
 * the pending ones and arms the next alarm from them. A due entry goes to native code on the GL
 * thread while the activity is visible; otherwise it is posted as a system notification whose tap
 * intent carries the entry's JSON.
 */
package com.sylarix.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "SylarixEngine";

	/**
	 * Extra key under which showNotification stores the full notification JSON in the launch
	 * intent, so the started activity can read back which entry was tapped.
	 */
	public static final String INTENT_KEY = "com.sylarix.lib.NotificationInfo";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, "Notifications - onReceive()");
		
		// обработка нотифи
		JSONArray notifications =  SylarixNotifications.getNotifications(context);
		// Both lists come from one snapshot of the stored entries. Only the pending list is
		// written back below, so the due entries shown here are not part of what is saved.
		JSONArray pastNotifications = SylarixNotifications.getPastNotifications(notifications);
		JSONArray actualNotifications = SylarixNotifications.getActualNotifications(notifications);
		
		// показываем те которые просрочились
		showNotifications(context, pastNotifications);
		
		// сохраняем те что ещё не сработали
		SylarixNotifications.putNotifications(context, actualNotifications);
		
		// устанавливаем следующее оповещение
		JSONObject newNotification = SylarixNotifications.getNext(actualNotifications);
    	// A null result means nothing is pending, so no further alarm is armed here.
    	if (newNotification != null) {
    		SylarixNotifications.schedule(context, newNotification);
    	}		
	}
	
	/**
	 * Показывает нотифи
	 * @param context
	 * @param notifications
	 */
	private void showNotifications(Context context, JSONArray notifications) {
		int len = notifications.length();
		SylarixActivity activity = Sylarix.getActivity();
		// No activity means the app was not running, so the entry is tagged "launchedNow".
		boolean appWasInterrupted = activity == null;
		for (int i = 0; i < len; ++i) {
			// optJSONObject gives null for array items that are not objects, and those are
			// skipped. An exception on one entry is logged and the loop moves on to the next.
			JSONObject json = notifications.optJSONObject(i);
			if (json != null) {
				try {
					final String payload = json.optString("payload");
					json.put("type", "local");
					json.put("appStatus", appWasInterrupted ? "launchedNow" : "alreadyRunning");
					// Native code gets the entry only while the activity is on screen; type code 0
					// marks a local notification, matching the "local" tag set above.
					if (activity != null && activity.isVisible) {
						Sylarix.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Sylarix.nativeOnNotificationReceived(0, appWasInterrupted ? 1 : 0, payload, json);
							}
						});
					} else {
						showNotification(context, json);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG,"Notifications.showNotifications Exception: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Создает и показывает нотификейшин по данным нотифи
	 * @param context
	 * @param json
	 */
	public static void showNotification(Context context, JSONObject json) {
		try {
			// read app name and launch activity
			GlobalConstants.setAlternativeExternalContext(context); 
			String app_name = GlobalConstants.getString("app_name", "");
			String app_launch_activity = GlobalConstants.getString("app_launch_activity", "");
          	GlobalConstants.setAlternativeExternalContext(null);
         	
			// getString and getInt throw if "message" or "sound" is missing, which lands in the
			// catch below, so no notification is posted.
			String message = json.getString("message");
			int sound = json.getInt("sound");
			
			Log.d(LOG_TAG,"Notifications - showNotification(): " + message);
			
			Resources res = context.getResources();
			int resIdSmall = res.getIdentifier("ic_notif", "drawable", context.getPackageName());
			int resIdLarge = res.getIdentifier("ic_notif_large", "drawable", context.getPackageName());
			// Without an ic_notif drawable the launcher icon is used as the small icon; a missing
			// large icon just leaves it unset.
			if (resIdSmall == 0) {
				Log.e(LOG_TAG,"Notifications - showNotification(): can't find resource ic_notif");
				resIdSmall = res.getIdentifier("ic_launcher", "drawable", context.getPackageName());
			}
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context)
			        .setSmallIcon(resIdSmall)
			        .setContentTitle(app_name)
			        .setContentText(message)
			        .setTicker(message)
			        .setDefaults(sound != 0 ? Notification.DEFAULT_SOUND : 0)
			        .setAutoCancel(true);
			
			if (resIdLarge != 0) {
				Bitmap icon = BitmapFactory.decodeResource(context.getResources(), resIdLarge);
				mBuilder.setLargeIcon(icon);
			}
			
			// The accent color is applied only on Lollipop and later, and only when the app
			// defines color_notif_bkg.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				int bColorIdentifier = res.getIdentifier("color_notif_bkg", "color", context.getPackageName());
				if (bColorIdentifier != 0) {
					int bColor = res.getColor(bColorIdentifier);
					mBuilder.setColor(bColor);
				}
			}

			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(context, Class.forName(app_launch_activity));
			// Open App
			resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resultIntent.setAction(Intent.ACTION_MAIN);
			// The whole entry, including the type and appStatus tags added by the callers, travels
			// as a string extra.
			resultIntent.putExtra(INTENT_KEY, json.toString());
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
			// replaced by the latest entry's JSON.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is fixed at 0, so each call replaces the notification already
			// shown instead of adding another. When several entries fall due at once, only the
			// last one stays in the tray.
			mNotificationManager.notify(0, mBuilder.build());
		    
		} catch (Exception e) {
			Log.e(LOG_TAG,"Notifications - showNotification(): " + e.toString());
		}
	}

}
