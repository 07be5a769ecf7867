/*
 * Chooses one Android screen-orientation constant each for phones, phablets and tablets from their
 * portrait and landscape allow flags, and passes all three to Sylarix.setDeviceOrientation. The
 * setters only store flags; nothing changes until updateOrientationSettings runs. allowResize and
 * disallowResize decide whether a class with both flags set may rotate freely or is pinned to the
 * display's current orientation, and reapply the settings only when the flag really changes. Each
 * choice reads the system auto-rotate setting and the display size at the time of the call.
 */
package com.sylarix.skycharms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.sylarix.lib.Sylarix;

/**
 * Picks phone, phablet and tablet screen orientations from the allow flags and passes them to
 * Sylarix.
 */
public class OrientationManager {
    // Settings changed through the public setters.
    private boolean mAllowResize = true;
    /**
     * By default every device class allows portrait only.
     */
    private boolean mPhoneAllowPortrait = true;
    private boolean mPhoneAllowLandscape = false;
    private boolean mPhabletAllowPortrait = true;
    private boolean mPhabletAllowLandscape = false;
    private boolean mTabletAllowPortrait = true;
    private boolean mTabletAllowLandscape = false;

    private Context mContext;
    private Activity mActivity;

    public OrientationManager(Activity activity) {
        mContext = activity;
        mActivity = activity;
    }

    public void phoneSettings(boolean allowPortrait, boolean allowLandscape) {
        mPhoneAllowPortrait = allowPortrait;
        mPhoneAllowLandscape = allowLandscape;
    }

    public void phabletSettings(boolean allowPortrait, boolean allowLandscape) {
        mPhabletAllowPortrait = allowPortrait;
        mPhabletAllowLandscape = allowLandscape;
    }

    public void tabletSettings(boolean allowPortrait, boolean allowLandscape) {
        mTabletAllowPortrait = allowPortrait;
        mTabletAllowLandscape = allowLandscape;
    }

    /**
     * Recomputes all three orientations from the current flags, rotation setting and display size,
     * then applies them together.
     */
    public void updateOrientationSettings() {
        int phoneOrientation = chooseOrientation(mPhoneAllowPortrait, mPhoneAllowLandscape);
        int phabletOrientation = chooseOrientation(mPhabletAllowPortrait, mPhabletAllowLandscape);
        int tabletOrientation = chooseOrientation(mTabletAllowPortrait, mTabletAllowLandscape);

        Sylarix.setDeviceOrientation(mActivity, phoneOrientation, phabletOrientation, tabletOrientation);
    }

    public void allowResize() {
        if (!mAllowResize) {
            mAllowResize = true;
            updateOrientationSettings();
        }
    }

    /**
     * Repeated calls do nothing, as the settings are reapplied only on a real change.
     */
    public void disallowResize() {
        if (mAllowResize) {
            mAllowResize = false;
            updateOrientationSettings();
        }
    }

    /**
     * True when the long side is well past 4:3: 1280x800 gives 1.6, so wide; 1024x768 gives 1.333
     * and 768x1024 gives exactly 0.75, so neither is wide.
     */
    private boolean isWideScreen() {
        Point dispSize = getDisplaySize();
        float aspectRatio = (float) dispSize.x / dispSize.y;
        return (aspectRatio > 1.34f || aspectRatio < 0.75f);
    }

    /**
     * With resizing allowed and both flags set, the result may follow rotation; without it, it is
     * pinned to how the display faces now. With both flags false, the else branches fall to
     * landscape.
     */
    private int chooseOrientation(boolean portraitAllowed, boolean landscapeAllowed) {
        boolean autoRotation = isSystemAccelerometerEnabled();

        // With system auto-rotate on, the sensor-driven variants are used; with it off, the user
        // and fixed variants such as SCREEN_ORIENTATION_PORTRAIT.
        int OR_AUTO = autoRotation ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR :
                ActivityInfo.SCREEN_ORIENTATION_USER;
        int OR_PORTRAIT = autoRotation ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        int OR_LANDSCAPE = autoRotation ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        int ret;
        if (mAllowResize) {
            if (portraitAllowed && landscapeAllowed)
                ret = OR_AUTO;
            else if (portraitAllowed)
                ret = OR_PORTRAIT;
            else
                ret = OR_LANDSCAPE;
        }
        else {
            // At first try to get the best orientation:
            if (portraitAllowed && landscapeAllowed) {
                // A square display, x equal to y, counts as landscape here.
                if (isDisplayPortrait())
                    ret = OR_PORTRAIT;
                else
                    ret = OR_LANDSCAPE;
            }
            else if (portraitAllowed)
                ret = OR_PORTRAIT;
            else
                ret = OR_LANDSCAPE;
        }

        // If we have displays with the aspect ratio like 8:5, 3:2, etc,
        // we should force portrait orientation, no matter what user has chosen.
        if (isWideScreen()) {
            ret = OR_PORTRAIT;
        }

        return ret;
    }

    @SuppressLint("NewApi")
    private Point getDisplaySize() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private boolean isDisplayPortrait() {
        Point dispSize = getDisplaySize();
        return dispSize.y > dispSize.x;
    }

    private boolean isSystemAccelerometerEnabled() {
        // A missing setting reads as 0, that is, auto-rotate off.
        return Settings.System.getInt(mActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION , 0) == 1;
    }
}
