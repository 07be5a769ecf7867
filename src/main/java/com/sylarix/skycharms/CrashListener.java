/*
 * Tells HockeyApp crash reporting to upload found crash reports without asking the user, and logs
 * each stage of sending under the HockeyApp tag; GameActivity passes it to CrashManager.register.
 */
package com.sylarix.skycharms;

import android.util.Log;

import net.hockeyapp.android.CrashManagerListener;

class CrashListener extends CrashManagerListener {
    private static final String TAG = "HockeyApp";

    public boolean shouldAutoUploadCrashes() {
        return true;
    }

    public void onNewCrashesFound() {
        Log.i(TAG, "Found new crash dumps: " + getDescription());
    }

    public void onCrashesSent() {
        Log.i(TAG, "Crash dumps were sent");
    }

    public void onCrashesNotSent() {
        Log.i(TAG, "Crash dumps were NOT sent");
    }

    public void onUserDeniedCrashes() {
        Log.i(TAG, "User denied sending crash dumps");
    }
}
