package com.sylarix.lib;

import android.os.StrictMode;

/**
 * StrictMode thread policies: the strict one for test builds, a permissive one for work that must
 * touch the disk on the UI thread.
 */
public class SylarixStrictMode {

	public static StrictMode.ThreadPolicy NewStrictThreadPolicy() {
		return new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build();
	}

	public static StrictMode.ThreadPolicy NewPermissiveThreadPolicy() {
		return new StrictMode.ThreadPolicy.Builder().permitAll().build();
	}

	/**
	 * Sets the policy for the calling thread and returns the one it replaces.
	 */
	public static StrictMode.ThreadPolicy SwitchThreadPolicy(StrictMode.ThreadPolicy policy) {
		StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
		StrictMode.setThreadPolicy(policy);
		return old;
	}
}
