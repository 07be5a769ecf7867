/*
 * Game activity for the Google Play build. It creates billing and game-center helpers before the
 * superclass onCreate, then starts a background thread that registers push receivers, starts the
 * push manager, sends user tags and inspects the launch intent. Receivers are registered on resume
 * and removed on pause. Activity results go to billing first, then to the game center. Push event
 * extras are logged and then stripped from the current intent so that they are handled once.
 */
package com.sylarix.skycharms_gplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.sylarix.gplay.Billing;
import com.sylarix.lib.Sylarix;
import com.sylarix.skycharms.GameActivity;
import com.sylarix.skycharms.PermissionsWatcher;
import com.pushwoosh.BasePushMessageReceiver;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;
import com.pushwoosh.SendPushTagsCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity for interacting with Google Play and registering for push notifications
 */
public class StoreActivity extends GameActivity {

	/**
	 * Passed as the key argument to the Billing constructor in onCreate.
	 */
	public final static String GPLAY_64_KEY = "GOOGLE_PLAY_PUBLIC_KEY_PLACEHOLDER";

	private Billing billing = null;
	private GoogleGameCenter gcGoogle = null;
	private PermissionsWatcher permissionsWatcher = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Creating billing to interact with Google Play
		billing = new Billing(this, GPLAY_64_KEY);
		// Connecting to Google Game Center
        gcGoogle = new GoogleGameCenter(this, GoogleGameCenter.CLIENT_GAMES | GoogleGameCenter.CLIENT_PLUS);
        // Register game center lifecycle
        registerActivityLifecycleCallbacks(gcGoogle);
		// Billing and gcGoogle are assigned above this call, so they are already non-null for
		// anything the superclass onCreate does.
		super.onCreate(savedInstanceState);

		// A grant needs no action here; a refusal closes the app. Checks happen in onResume, not
		// at creation.
		permissionsWatcher = new PermissionsWatcher();
		permissionsWatcher.init(this, new PermissionsWatcher.PermissionCallback() {
			@Override
			public void onPermissionsGranted() {
			}
			@Override
			public void onPermissionsNotGranted() {
				FinishApp();
			}
		}, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.GET_ACCOUNTS });

		// Push setup runs off the main thread; exceptions from onStartup are swallowed so that
		// registration and tagging still run.
		new Thread(new Runnable() {

			@Override
			public void run() {
				registerReceivers();
				PushManager pushManager = PushManager.getInstance(Sylarix.getActivity());
				//Start push manager

				try {
					pushManager.onStartup(Sylarix.getActivity());
				} catch (Exception e) {}
				//Register for push!

				if (pushManager!=null) {
					pushManager.registerForPushNotifications();
					// Теги пуша:
					// 1. user_id {{user_id}}
					// 2. location {{location}}
					// 3. game_language {{game_language}}

					// {{user_id}} Привязываем к юзер аидишнику

					Map<String, String> map = new HashMap<>();
					// If preferences are missing only user_id is sent; otherwise missing keys
					// default to "en" and to the literal text "null".
					map.put("user_id", Utils.getDeviceId());
					// {{location}} и {{game_language}}
					// Берем из настроек игры
					SharedPreferences sp = Sylarix.getPreferences();
					if (sp!=null) {
						map.put("game_language", sp.getString("language", "en"));
						map.put("location", sp.getString("locale_country", "null"));
					}
					// Tag sending runs on another thread, started from this one.
					userUpdate(map);
				}
				// Inspects the intent that launched the activity, so a push that opened the app
				// gets logged.
				checkMessage(StoreActivity.this.getIntent());
			}
		}).start();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissionsWatcher != null) {
			permissionsWatcher.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Copies the string attributes into an Object-valued map, which sendTags takes; the outcome is
	 * reported to PushTagsCallback.
	 */
	public void userUpdate(final Map<String, String> attrs) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> tags = new HashMap<String, Object>();
				tags.putAll(attrs);
				PushManager.sendTags(Sylarix.getActivity(), tags, new PushTagsCallback());
			}

		}).start();
	}

	/**
	 * Logs the progress and result of a tag update only; a failure is not retried.
	 */
	private class PushTagsCallback implements SendPushTagsCallBack {
		
		@Override
		public void taskStarted() {
			Log.d("Pushwoosh", "Attempt to update tags started");
	    }

		@Override
		public void onSentTagsSuccess(Map<String, String> result) {
			Log.d("Pushwoosh", "Successfully updated tags");
	    }

		@Override
		public void onSentTagsError(Exception e) {
			Log.e("Pushwoosh", "Error while updating tags: " + e.getMessage());
	    }
    
	}

	/**
	 * Processes activity results
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (billing != null) {
			// If billing reports the result as handled, neither the game center nor the superclass
			// sees it.
			if (billing.handleActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}
		if (gcGoogle!=null) {
			gcGoogle.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void registerReceivers() {
		// The startup thread registers them too, so an earlier registration is removed first.
		unregisterReceivers();
		IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
		// Only senders holding the package's C2D_MESSAGE permission can deliver push messages; the
		// registration receiver below has no such requirement.
		registerReceiver(mReceiver, intentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);
		registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION"));
	}

	public void unregisterReceivers() {
		// Each unregister is wrapped on its own, so a receiver that was never registered does not
		// stop the other from being removed.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		if (permissionsWatcher != null) {
			permissionsWatcher.checkPermissions();
		}
		super.onResume();
		// Receivers are registered after super.onResume and removed in onPause, so broadcasts are
		// handled only while the activity is in the foreground.
		registerReceivers();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceivers();
	}

	BroadcastReceiver mBroadcastReceiver = new BaseRegistrationReceiver() {
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			// Registration broadcasts go through the same extra checks as activity intents.
			checkMessage(intent);
		}
	};

	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
		@Override
		protected void onMessageReceive(Intent intent) {
			// Logs the JSON payload carried in the pw_data_json_string extra.
			showMessage("push message is " + intent.getExtras().getString("pw_data_json_string"));
		}
	};

	private void checkMessage(Intent intent) {
		if (null != intent) {
			// Only the first matching extra is logged; for example, an intent carrying
			// REGISTER_EVENT logs "register".
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				showMessage("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
			} else if (intent.hasExtra("REGISTER_EVENT")) {
				showMessage("register");
			} else if (intent.hasExtra("UNREGISTER_EVENT")) {
				showMessage("unregister");
			} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
				showMessage("register error");
			} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
				showMessage("unregister error");
			}
			// Cleans the activity's current intent, not necessarily the one passed in, so a
			// receiver intent clears a matching extra from the launch intent.
			resetIntentValues();
		}
	}

	private void resetIntentValues() {
		Intent mainAppIntent = getIntent();
		// Removes only the first matching extra, in the same order as checkMessage; setIntent then
		// keeps the change for later getIntent calls.
		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}
		setIntent(mainAppIntent);
	}

	private void showMessage(String message) {
		Log.d("Pushwoosh", message);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Making the new intent current first lets checkMessage's cleanup remove its extras rather
		// than the old intent's.
		setIntent(intent);
		checkMessage(intent);
	}

}
