/*
 * Handles the downloader's alarm broadcast by asking DownloaderClientMarshaller to start DLService
 * when a download is still required.
 */
package com.sylarix.skycharms_gplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class DLAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A NameNotFoundException is caught and ignored, so the broadcast ends quietly.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, DLService.class);
		} catch (PackageManager.NameNotFoundException e) {
    	}
	}
}
