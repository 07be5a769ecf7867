/*
 * Asks the user for runtime permissions one at a time and reports the result of the whole round
 * once to a callback. init stores the activity, the callback and a copy of the permission list,
 * but only on API 23 and up; on older systems nothing is checked. checkPermissions queues each
 * permission not yet granted and asks for the first, after an explanation dialog when the system
 * advises one and a matching string resource exists. The activity must forward
 * onRequestPermissionsResult here; each answer is ANDed into the round's result and the next
 * permission is asked for, until the queue is empty and the callback fires.
 */
package com.sylarix.skycharms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionsWatcher {
    public interface PermissionCallback {
        public void onPermissionsGranted();
        public void onPermissionsNotGranted();
    }

    private static final String LOG_TAG = "ManagedPermissionsActivity";
    /**
     * Lets onRequestPermissionsResult tell its own requests from others.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Blocks a second round from starting while one is still waiting for answers.
     */
    private boolean mRequestInProcess = false;
    private Activity myActivity = null;
    private PermissionCallback permissionsCallback = null;
    private String[] mPermissionsToCheck = null;
    private ArrayList<String> missingPermissions = null;
    /**
     * ANDed result of the current round; reset to true when a round starts.
     */
    private boolean permissionsGranted = true;

    public void init(Activity activity, PermissionCallback callback, String[] permissions) {
        myActivity = activity;
        permissionsCallback = callback;
        // Below API 23 the list stays null, so hasUngrantedPermissions returns false and no round
        // starts.
        if (permissions != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPermissionsToCheck = Arrays.copyOf(permissions, permissions.length);
        }
        else {
            mPermissionsToCheck = null;
        }
    }

    public void checkPermissions() {
        if (hasUngrantedPermissions())
            demandRequiredPermissions();
    }

    /**
     * With no activity set, each listed permission counts as ungranted, as isPermissionGranted
     * returns false.
     */
    public boolean hasUngrantedPermissions() {
        if (mPermissionsToCheck != null) {
            for (String permission : mPermissionsToCheck) {
                if (!isPermissionGranted(permission)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    private void demandRequiredPermissions() {
        if (!mRequestInProcess) {
            mRequestInProcess = true;
            permissionsGranted = true;
            // The queue is a snapshot taken now; its entries are not checked again before being
            // asked for.
            missingPermissions = new ArrayList<String>();

            for (String permission : mPermissionsToCheck)
                if (!isPermissionGranted(permission))
                    missingPermissions.add(permission);

            requestNextPermission();
        }
    }

    private void requestNextPermission() {
        if (myActivity != null) {
            if (!missingPermissions.isEmpty()) {
                String permission = missingPermissions.get(0);
                // Removed before asking, so when an answer arrives an empty queue means it was the
                // last.
                missingPermissions.remove(0);
                if (ActivityCompat.shouldShowRequestPermissionRationale(myActivity, permission)) {
                    showExplanaitionDialog(permission);
                }
                else {
                    requestPermission(permission);
                }
            }
        }
    }

    private void requestPermission(String permission) {
        ActivityCompat.requestPermissions(myActivity, new String[]{permission}, PERMISSIONS_REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE: {
                // Starts false for an empty result array, as for a cancelled request, so that
                // counts as a denial; [GRANTED] gives true, [DENIED] gives false.
                boolean isOkay = grantResults.length > 0;
                // Each request here carries one permission, so this checks one result.
                for (int i = 0; i < permissions.length; ++i) {
                    isOkay &= (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
                // One denial keeps the whole round false even if later permissions are granted.
                permissionsGranted = permissionsGranted && isOkay;

                if (missingPermissions.isEmpty()) {
                    if (permissionsGranted) {
                        Log.i(LOG_TAG, "Permissions granted");
                        if (permissionsCallback != null) {
                            permissionsCallback.onPermissionsGranted();
                        }
                    }
                    else {
                        Log.i(LOG_TAG, "Not granted necessary permissions");
                        if (permissionsCallback != null) {
                            permissionsCallback.onPermissionsNotGranted();
                        }
                    }
                    // Cleared only after the last answer, so a later checkPermissions can start a
                    // new round.
                    mRequestInProcess = false;
                }
                else {
                    requestNextPermission();
                }

                break;
            }
            default: {
                // Other codes are only logged; the queue does not advance.
                Log.e(LOG_TAG, "onRequestPermissionsResult() called with unrecognized request code");
                break;
            }
        }
    }

    private void showExplanaitionDialog(String permission) {
        if (myActivity != null) {
            // Each of the three permissions below maps to its constant's short name, which picks
            // the string resource holding its explanation.
            String postfix = "";
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                postfix = "WRITE_EXTERNAL_STORAGE";
            }
            else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                postfix = "READ_EXTERNAL_STORAGE";
            }
            else if (permission.equals(Manifest.permission.GET_ACCOUNTS)) {
                postfix = "GET_ACCOUNTS";
            }

            final String message = getString("permission_explanaition_" + postfix, null);
            // Without an explanation resource the system request goes out at once.
            if (message == null)
                requestPermission(permission);
            else {
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Not cancelable, so only OK closes it, and OK always goes on to the
                        // system request.
                        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
                        builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        requestPermission(permission);
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        }
    }

    private boolean isPermissionGranted(String permission) {
        return myActivity != null &&
               ContextCompat.checkSelfPermission(myActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Looks a string resource up by name at run time; returns defValue when no resource has that
     * name or when any exception occurs, such as with no activity set.
     */
    private String getString(String id, String defValue) {
        String value = defValue;
        try
        {
            Resources res = myActivity.getResources();
            String pkgName = myActivity.getPackageName();
            int res_id = res.getIdentifier(id, "string", pkgName);
            if (res_id != 0)
                value = res.getString(res_id);
        }
        catch (Exception e) {
            // Do nothing
        }

        return value;
    }
}
