/*
 * Lays a full-screen splash image over the activity's frame layout and fades it in and out,
 * tracking progress in a static six-value state. One shared view is made on demand by prepareView
 * and removed when a hide animation ends, so the next show builds it again. FadeIn and ShowInstant
 * set a showing state and start an alpha animation; FadeOut waits mFadeOutDelayMs on a Handler
 * before its fade, and HideInstant uses a zero-length animation. onAnimationEnd then moves the
 * state to SHOWN or HIDDEN. The image is picked by orientation and by how elongated the display
 * is.
 */
package com.sylarix.skycharms;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.sylarix.lib.SylarixActivity;

public class SplashCoverView extends ImageView {
    private final static int STATE_HIDDEN = 0;
    private final static int STATE_SHOWING = 1;
    private final static int STATE_SHOWN = 2;
    private final static int STATE_HIDING = 3;
    /**
     * The instant states are separate so each entry point's guard can tell an instant change from
     * a fade in progress.
     */
    private final static int STATE_SHOWING_INSTANT = 4;
    private final static int STATE_HIDING_INSTANT = 5;
    
    private static int mPortraitDrawableId = R.drawable.splash_portrait;
    private static int mLandscapeDrawableId = R.drawable.splash_landscape;
    private static int mPortraitWDrawableId = R.drawable.splash_portrait_wide;
    private static int mLandscapeWDrawableId = R.drawable.splash_landscape_wide;
    /**
     * Set by setOrientation; picks the portrait or landscape images.
     */
    private static boolean mPortraitOrientation = true;
    private static int mFadeDurationMs = 300;
    private static int mFadeOutDelayMs = 500;
    private static int mState = STATE_HIDDEN;
    private static SplashCoverView mView = null;
    private static SylarixActivity mActivity = null;
    /**
     * Holds the delayed fade-out from FadeOut so cancelCurrentFade can drop it.
     */
    private static Handler mFadeOutHandler = null;

    public SplashCoverView(Context context) {
        super(context);

        // Fills its parent and crops the image to cover it, keeping the image's aspect ratio.
        setScaleType(ScaleType.CENTER_CROP);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    /**
     * Any other value leaves the flag as it was, but the image is still picked again.
     */
    public static void setOrientation(int confOrientation) {
        switch (confOrientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
            mPortraitOrientation = false;
            break;
        case Configuration.ORIENTATION_PORTRAIT:
            mPortraitOrientation = true;
            break;
        }
        setMatchingImage();
    }
    
    /**
     * These four report only the non-instant states; during an instant show or hide, all four
     * return false.
     */
    public static boolean isCoverShowing() {
        return mState == STATE_SHOWING;
    }
    
    public static boolean isCoverHiding() {
        return mState == STATE_HIDING;
    }
    
    public static boolean isCoverOpaque() {
        return mState == STATE_SHOWN;
    }
    
    public static boolean isCoverTransparent() {
        return mState == STATE_HIDDEN;
    }
    
    public static int getFadeDuration() {
        return mFadeDurationMs;
    }
    
    public static void setFadeDuration(int newDurationMs) {
        mFadeDurationMs = newDurationMs;
    }

    /**
     * From HIDING this still proceeds, and cancelCurrentFade drops a fade-out still waiting for
     * its delay.
     */
    public static void FadeIn(SylarixActivity activity) {
        if (mState == STATE_SHOWN || mState == STATE_SHOWING)
            return;
        mState = STATE_SHOWING;

        mActivity = activity;
        prepareView();
        mView.setVisibility(View.VISIBLE);
        cancelCurrentFade();
        doFadeAnimation(0.0f, 1.0f, mFadeDurationMs);
    }
    
    public static void FadeOut() {
        if (mState == STATE_HIDDEN || mState == STATE_HIDING)
            return;
        mState = STATE_HIDING;

        if (mView != null)
        {
            cancelCurrentFade();

            // A Handler made this way uses the calling thread's Looper, so FadeOut must be called
            // on a thread that has one.
            mFadeOutHandler = new Handler();
            mFadeOutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Always fades from full opacity, whatever the alpha is when the delay ends.
                    doFadeAnimation(1.0f, 0.0f, mFadeDurationMs );
                }
            }, mFadeOutDelayMs);
        }
    }

    public static void ShowInstant(SylarixActivity activity) {
        if (mState == STATE_SHOWN || mState == STATE_SHOWING_INSTANT)
            return;
        mState = STATE_SHOWING_INSTANT;

        mActivity = activity;
        prepareView();
        mView.setVisibility(View.VISIBLE);
        cancelCurrentFade();
        // The move to SHOWN happens in onAnimationEnd, so the instant case also runs an animation,
        // here of zero length.
        doFadeAnimation(1.0f, 1.0f, 0);
    }

    public static void HideInstant() {
        if (mState == STATE_HIDDEN || mState == STATE_HIDING_INSTANT)
            return;
        mState = STATE_HIDING_INSTANT;

        if (mView != null)
        {
            cancelCurrentFade();
            doFadeAnimation(0.0f, 0.0f, 0);
        }
    }

    /**
     * setMatchingImage does nothing while mView is null, so it runs after creation; the view is
     * added only when it has no parent yet, which avoids adding it twice.
     */
    private static void prepareView() {
        if (mView == null)
            mView = new SplashCoverView(mActivity);
        
        setMatchingImage();
        
        if (mView.getParent() == null)
            mActivity.GetParentFramelayout().addView(mView);
    }

    private static void doFadeAnimation(float from, float to, int durationMs) {
        if (mView != null)
        {
            AlphaAnimation fadeAnim = new AlphaAnimation(from, to);
            fadeAnim.setDuration(durationMs);
            // Keeps the end alpha after the animation ends, so a faded-out view stays invisible
            // until removed.
            fadeAnim.setFillAfter(true);
            mView.startAnimation(fadeAnim);
        }
    }

    private static void cancelCurrentFade() {
        // A fade-out still waiting for its delay is dropped too.
        if (mFadeOutHandler != null)
            mFadeOutHandler.removeCallbacksAndMessages(null);
        // Needs mView non-null: the show methods call it after prepareView, the hide methods after
        // their null check.
        AlphaAnimation fadeAnim = (AlphaAnimation)mView.getAnimation();
        if (fadeAnim != null)
            fadeAnim.cancel();
    }
    
    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();

        // A hide that ends detaches and drops the view; a show that ends just marks it opaque.
        if (mState == STATE_HIDING || mState == STATE_HIDING_INSTANT) {
            mState = STATE_HIDDEN;
            setVisibility(View.GONE);
            RemoveView();
        } else if (mState == STATE_SHOWING || mState == STATE_SHOWING_INSTANT) {
            mState = STATE_SHOWN;
        }
    }
    
    private static void RemoveView() {
        if (mView != null)
        {
            mActivity.GetParentFramelayout().removeView(mView);
            mView = null;
        }
    }

    private static void setMatchingImage() {
        if (mView != null)
        {
            DisplayMetrics dispMetrics = mActivity.getResources().getDisplayMetrics();
            float w = dispMetrics.widthPixels;
            float h = dispMetrics.heightPixels;
            // Uses long side over short side, so orientation does not matter: 1920x1080 gives 1.78
            // and is wide; 1024x768 gives 1.33 and is not.
            float ratio = Math.max(w, h) / Math.min(w, h);
            boolean displayIsWide = (ratio > 1.4333334f);
    
            if (mPortraitOrientation) {
                if (displayIsWide) {
                    mView.setImageDrawable(mView.getResources().getDrawable(mPortraitWDrawableId));
                } else {
                    mView.setImageDrawable(mView.getResources().getDrawable(mPortraitDrawableId));
                }
            } else {
                if (displayIsWide) {
                    mView.setImageDrawable(mView.getResources().getDrawable(mLandscapeWDrawableId));
                } else {
                    mView.setImageDrawable(mView.getResources().getDrawable(mLandscapeDrawableId));
                }
            }
        }
    }
}
