/*
 * Keeps a list of local notifications in memory as JSON objects, each with a message, an absolute
 * fire time in milliseconds and a sound flag. scheduleNotifications persists the entries still in
 * the future to GlobalVars under one key. It then sets a single alarm, for the earliest of them,
 * which targets NotificationReceiver. removeAllNotifications clears the memory list, the stored
 * copy and the pending alarm, and it can also clear notifications already shown. getNotifications
 * reads the stored list back through a caller-supplied context. Only one alarm can be pending,
 * because every PendingIntent here uses the same intent and request code 0.
 */
package com.sylarix.lib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SylarixNotifications {

	public static void setRemoveShownNotifications(boolean remove) {
		removeShown = remove;
	}

	/**
	 * Delay is in seconds: a delay of 60 at time T stores T + 60000. The entry is only queued in
	 * memory until scheduleNotifications runs, and a JSONException drops it silently.
	 */
	public static void addNotification(String message, long delay, int playSound) {
		Log.d(TAG, "Notifications - addNotification(): " + delay + ", " + message); 
		try {
			JSONObject notif = new JSONObject();
			notif.put(NOTIFICATION_MESSAGE_FIELD_NAME, message);
			notif.put(NOTIFICATION_TIME_FIELD_NAME, System.currentTimeMillis() + 1000 * delay);
			notif.put(NOTIFICATION_SOUND_FIELD_NAME, playSound);
			mNotif.put(notif);
		}
		catch (JSONException e) {}
	}

	public static void removeAllNotifications() {
		Log.d(TAG, "Notifications - removeAllNotifications()");
		Context ctx = Sylarix.getContext();
		mNotif = new JSONArray();
		GlobalVars.remove(NOTIFICATION_KEY);
		GlobalVars.sync();
		// removing previous
		AlarmManager alarmMan = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ctx, NotificationReceiver.class);
		// Built with the same intent and request code as in schedule(), so it matches the alarm
		// set there and cancel removes it.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, 0);
		alarmMan.cancel(pi);
		// removeShown defaults to false, so shown notifications stay unless enabled.
		if (removeShown) {
			// removing shown notifications
			NotificationManager notifMan = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			notifMan.cancelAll();
		}
	}

	public static void scheduleNotifications() {
		Log.d(TAG, "Notifications - scheduleNotifications()");
		Context ctx = Sylarix.getContext();
		// Past entries are left out of the stored copy but remain in mNotif.
		JSONArray notif = getActualNotifications(mNotif);
		putNotifications(ctx, notif);		
		// and schedule actual
		JSONObject next = getNext(notif);
		if (next != null) {
			schedule(ctx, next);
		}
	}

	/**
	 * Keeps entries whose time is strictly later than now; entries that are not objects, or lack a
	 * numeric time, are skipped.
	 */
	public static JSONArray getActualNotifications(JSONArray notif) {
		JSONArray actual = new JSONArray();
		long curTime = System.currentTimeMillis();
		final int len = notif.length();
		for (int i = 0; i < len; ++i) {
			final JSONObject o = notif.optJSONObject(i);
			try {
				if ((o != null) && (o.getLong(NOTIFICATION_TIME_FIELD_NAME) > curTime)) {
					actual.put(o);
				}
			}
			catch (JSONException ignore) { }
		}
		return actual;
	}

	public static JSONArray getPastNotifications(JSONArray notif) {
		JSONArray past = new JSONArray();
		long curTime = System.currentTimeMillis();
		final int len = notif.length();
		for (int i = 0; i < len; ++i) {
			final JSONObject o = notif.optJSONObject(i);
			try {
				// The complement of getActualNotifications: an entry timed exactly now counts as
				// past.
				if ((o != null) && (o.getLong(NOTIFICATION_TIME_FIELD_NAME) <= curTime)) {
					past.put(o);
				}
			}
			catch (JSONException ignore) {}
		}
		return past;
	}

	public static void schedule(Context ctx, JSONObject next) {
		Log.d(TAG, "Notifications - schedule()");
		try {
			AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(ctx, NotificationReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, 0);
			// RTC uses wall-clock time and does not wake the device; setting again with a matching
			// PendingIntent replaces the earlier alarm.
			mgr.set(AlarmManager.RTC, next.getLong(NOTIFICATION_TIME_FIELD_NAME), pi);
		}
		catch (Exception e) {
			// On any failure the error is logged and no alarm is set.
			Log.e(TAG, "Notifications - exception while sheduling notification: " + e.toString());
		}
	}

	/**
	 * Linear scan for the smallest time, where ties keep the earlier entry: times 500, 300, 300
	 * pick index 1. An exception ends the scan and returns the best entry found so far.
	 */
	public static JSONObject getNext(JSONArray notif) {
		JSONObject next = null;
		try {
			final int len = notif.length();
			for (int i = 0; i < len; ++i) {
				final JSONObject o = notif.optJSONObject(i);
				if ((o != null) && ((next == null) || (o.getLong(NOTIFICATION_TIME_FIELD_NAME) < next.getLong(NOTIFICATION_TIME_FIELD_NAME)))) {
					next = o;
				}
			}
		}
		catch (Exception ignore) {}
		return next;
	}

	public static void putNotifications(Context ctx, JSONArray arr) {
		// The alternative context is set only around these calls and reset to null afterwards.
		GlobalVars.setAlternativeExternalContext(ctx);
		GlobalVars.setString(NOTIFICATION_KEY, arr.toString());
		GlobalVars.sync();
		GlobalVars.setAlternativeExternalContext(null);
	}

	/**
	 * Returns an empty array when nothing is stored, but null when the stored string is not valid
	 * JSON.
	 */
	public static JSONArray getNotifications(Context callerContext) {
		JSONArray notif = null;

		GlobalVars.setAlternativeExternalContext(callerContext);
		String notifsJson = GlobalVars.getString(NOTIFICATION_KEY, null);
		GlobalVars.setAlternativeExternalContext(null);
		if (notifsJson != null) {
			try {
				notif = new JSONArray(notifsJson);
			}
			catch (JSONException e) {
				Log.e(TAG, "Notifications - malformed JSON string");
			}
		}
		else {
			notif = new JSONArray();
		}
		return notif;
	}

	static JSONArray mNotif = new JSONArray();

	private static boolean removeShown = false;

	private static final String TAG = "SylarixEngine";
	/**
	 * Single GlobalVars key holding the whole serialized array.
	 */
	private static final String NOTIFICATION_KEY = "__NOTIFICATIONS__";
	private static final String NOTIFICATION_MESSAGE_FIELD_NAME = "message";
	private static final String NOTIFICATION_TIME_FIELD_NAME = "time";
	private static final String NOTIFICATION_SOUND_FIELD_NAME = "sound";
}
