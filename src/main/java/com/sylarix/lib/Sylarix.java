package com.sylarix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static bridge between the Java side and the native engine: the running game activity, its
 * preferences, the GL thread the engine runs on, device facts, and the engine's input entry points.
 */
public class Sylarix {
	private static final String TAG = "Sylarix";
	private static final String ENGINE_LIBRARY = "sylarix";

	private static SylarixActivity mActivity = null;
	private static GLSurfaceView mGLView = null;
	private static boolean mLibraryLoaded = false;
	/**
	 * Runs GL-thread work while no GL view exists yet, one task at a time, as the GL thread would.
	 */
	private static final ExecutorService mFallbackGLThread = Executors.newSingleThreadExecutor();

	static void setActivity(SylarixActivity activity) {
		mActivity = activity;
	}

	static void onActivityDestroyed(SylarixActivity activity, GLSurfaceView view) {
		if (mGLView == view) mGLView = null;
		if (mActivity == activity) mActivity = null;
	}

	public static SylarixActivity getActivity() {
		return mActivity;
	}

	public static Context getContext() {
		return mActivity != null ? mActivity.getApplicationContext() : null;
	}

	/**
	 * The game's preferences are the default shared preferences, the store GlobalVars and the
	 * Launcher write too. Null before a game activity exists.
	 */
	public static SharedPreferences getPreferences() {
		return mActivity != null ? PreferenceManager.getDefaultSharedPreferences(mActivity) : null;
	}

	/**
	 * Loads the engine once. A view passed in becomes the GL thread that runOnGLThread posts to.
	 */
	public static synchronized void loadNativeLibrary(GLSurfaceView view) {
		if (view != null) mGLView = view;
		if (!mLibraryLoaded) {
			System.loadLibrary(ENGINE_LIBRARY);
			mLibraryLoaded = true;
			Log.d(TAG, "Engine library loaded");
		}
	}

	public static void runOnGLThread(Runnable task) {
		GLSurfaceView view = mGLView;
		if (view != null) {
			view.queueEvent(task);
		} else {
			mFallbackGLThread.execute(task);
		}
	}

	/**
	 * Applies the orientation chosen for the device class: phone below 6.5 inches of diagonal,
	 * phablet below 7.5, tablet above.
	 */
	public static void setDeviceOrientation(final Activity activity, int phone, int phablet, int tablet) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		double w = dm.widthPixels / dm.xdpi;
		double h = dm.heightPixels / dm.ydpi;
		double diagonal = Math.sqrt(w * w + h * h);
		final int orientation = diagonal < 6.5 ? phone : (diagonal < 7.5 ? phablet : tablet);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.setRequestedOrientation(orientation);
			}
		});
	}

	/**
	 * "No" without a connection (callers compare the literal), else "WiFi", "Mobile" or the
	 * network's type name.
	 */
	public static String getInternetConnectionType() {
		Context ctx = getContext();
		ConnectivityManager cm = ctx != null ? (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (info == null || !info.isConnected())
			return "No";
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return "WiFi";
		case ConnectivityManager.TYPE_MOBILE:
			return "Mobile";
		default:
			return info.getTypeName();
		}
	}

	/**
	 * The engine opens text entry: the game screen's edit field takes the focus and the typing, and
	 * the input method is shown for it. The listener is detached first, so it is attached once.
	 */
	public static void showKeyboard() {
		final SylarixActivity activity = mActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DummyEdit edit = activity.mEdit;
				edit.requestFocus();
				edit.disableListener();
				edit.enableListener();
				((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edit, 0);
			}
		});
	}

	/** The engine closes text entry: typing no longer reaches it and the input method is hidden. */
	public static void hideKeyboard() {
		final SylarixActivity activity = mActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DummyEdit edit = activity.mEdit;
				edit.disableListener();
				((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edit.getWindowToken(), 0);
			}
		});
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getOsVer() {
		return Build.VERSION.RELEASE;
	}

	public static String getCachesPath() {
		return mActivity.getCacheDir().getAbsolutePath();
	}

	public static native void nativeTouch(int id, int action, int x, int y);
	public static native void nativeScaleBegin(int x, int y, float scale);
	public static native void nativeScale(int x, int y, float scale);
	public static native void nativeScaleEnd();
	public static native void nativeKeyDown(int keyCode);
	public static native void nativeOnNotificationReceived(int type, int appStatus, String payload, JSONObject json);
}
