package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.sylarix.skycharms_gplay.R;

import java.io.File;

/**
 * Stand-in for the Play expansion downloader library's helpers (not served): expansion file
 * names, their place in the OBB folder, the size check and the state texts.
 */
public class Helpers {
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The OBB folder of the package on the shared storage, where the Play Store puts the files. */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    /** A file of another size counts as missing, and is deleted when deleteFileOnMismatch is set. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
        case IDownloaderClient.STATE_IDLE:
            return R.string.state_idle;
        case IDownloaderClient.STATE_FETCHING_URL:
            return R.string.state_fetching_url;
        case IDownloaderClient.STATE_CONNECTING:
            return R.string.state_connecting;
        case IDownloaderClient.STATE_DOWNLOADING:
            return R.string.state_downloading;
        case IDownloaderClient.STATE_COMPLETED:
            return R.string.state_completed;
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            return R.string.state_paused_by_request;
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            return R.string.state_paused_need_cellular_permission;
        case IDownloaderClient.STATE_PAUSED_ROAMING:
            return R.string.state_paused_roaming;
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            return R.string.state_paused_sdcard_unavailable;
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
            return R.string.state_failed_unlicensed;
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            return R.string.state_failed_fetching_url;
        case IDownloaderClient.STATE_FAILED_CANCELED:
            return R.string.state_failed_cancelled;
        case IDownloaderClient.STATE_FAILED:
            return R.string.state_failed;
        default:
            return R.string.state_unknown;
        }
    }
}
