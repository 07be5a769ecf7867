package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

import java.io.File;

/**
 * Stand-in for HockeyApp's native crash manager, which the served HockeySDK 3.6.2 lacks (the
 * crash server can't be had): each dump file that the engine's breakpad left in
 * Constants.FILES_PATH is handed on, which here means logged, and then removed as after an upload.
 */
public class NativeCrashManager {
    public static void handleDumpFiles(Activity activity, String identifier) {
        File[] dumps = Constants.FILES_PATH == null ? null : new File(Constants.FILES_PATH).listFiles();
        if (dumps == null) {
            return;
        }
        for (File dump : dumps) {
            if (dump.getName().endsWith(".dmp")) {
                Log.i(Constants.TAG, "native crash " + dump.getName() + " (" + dump.length() + " bytes) for app "
                        + identifier + " of " + activity.getPackageName());
                dump.delete();
            }
        }
    }
}
