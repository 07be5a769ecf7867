package com.sylarix.skycharms_gplay;

import android.provider.Settings;

import com.sylarix.lib.Sylarix;

import java.util.Locale;

public class Utils {

	/**
	 * The device's ANDROID_ID.
	 */
	public static String getDeviceId() {
		return Settings.Secure.getString(Sylarix.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Bytes as megabytes with two decimals, e.g. 63480190 gives "60.54".
	 */
	public static String round2(long bytes) {
		return String.format(Locale.US, "%.2f", bytes / (1024.0 * 1024.0));
	}
}
