/*
 * Checks that the native library and the Java package describe the same build: integrityCheck is
 * true only when the native build type equals the build_type string resource, ignoring case, and
 * the installed version code falls in the range tied to the native architecture.
 */
package com.sylarix.skycharms;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sylarix.lib.Sylarix;

public class BuildInfo {
    public static boolean integrityCheck() {
        return integrityCheck(Sylarix.getActivity());
    }

    public static boolean integrityCheck(Activity activity) {
        return checkBuildType(activity) && checkVersionCode(activity);
    }

    public static String getBuildType(Activity activity) {
        String type = activity.getString(R.string.build_type);
        return type;
    }

    public static int getVersionCode(Activity activity) {
        // Stays -1 if the package manager cannot find this app's own package, which makes
        // checkVersionCode return false.
        int ret = -1;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            ret = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static String getTargetArchitecture() {
        return nGetBuildArch();
    }

    private static boolean checkBuildType(Activity activity) {

        String nativeType = nGetBuildType();
        String javaType = getBuildType(activity);
        return nativeType.equalsIgnoreCase(javaType);
    }

    private static boolean checkVersionCode(Activity activity) {
        boolean ret = false;
        String nativeArch = nGetBuildArch();
        int version = getVersionCode(activity);
        // Codes 200000000 to 299999999 need armeabi-v7a and 300000000 to 699999999 need x86; e.g.
        // 250000000 on x86 gives false, as does any code outside both ranges.
        if (version > 199999999) {
            if (version <= 299999999)
            {
                ret = nativeArch.equalsIgnoreCase("armeabi-v7a");
            }
            else if (version <= 699999999) {
                ret = nativeArch.equalsIgnoreCase("x86");
            }
        }
        return ret;
    }

    public static native String nGetBuildArch();
    public static native String nGetBuildType();
}
