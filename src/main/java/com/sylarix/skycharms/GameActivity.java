/*
 * Android activity that links the lifecycle to the native engine, crash reporting, analytics and a
 * splash cover. Native calls for audio, keys and breakpad setup are posted to the GL thread, and
 * crash registration runs in AsyncTasks started from onCreate and from each onResume. When the
 * activity stops, it shows the cover and takes one BlockingManager block, which hideSplashCover
 * later releases; while the block is held, touches and resizes are switched off through the
 * listener callbacks. Resizes are locked when they start and unlocked one second after they are
 * handled, using a one-thread scheduled executor.
 */
package com.sylarix.skycharms;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.sylarix.lib.BlockingManager;
import com.sylarix.lib.GLSurfaceViewV17;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixActivity;
import com.sylarix.lib.SylarixFacebook;
import com.sylarix.lib.SylarixGLSurfaceView;
import com.sylarix.lib.SylarixParse;
import com.sylarix.lib.SylarixStrictMode;
import com.sylarix.lib.SylarixSwrve;

import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.NativeCrashManager;

public class GameActivity extends SylarixActivity implements BlockingManager.IBlockingSectionListener,
        GLSurfaceViewV17.WindowResizeEventsListener {

    /**
     * Each task field holds the latest launch, so a relaunch can cancel one that is still pending.
     */
    private HockeyAppNativeTask mHockeyNativeTask;
    private HockeyAppJavaTask mHockeyJavaTask;

    /**
     * Static so that the block taken in onStop can be released from the static hideSplashCover;
     * null means no block is held, which keeps onStop from stacking blocks.
     */
    private static UUID mBlockingId = null;
    private boolean     mActivityIsResumed = false;
    /**
     * Set when a configuration change while paused forced the cover up; onResume clears it and
     * fades the cover out.
     */
    private boolean     mForcedSplashShown = false;

    private ScheduledThreadPoolExecutor    mScheduledPoolExecutor;
    private ScheduledFuture<?>             mScheduledFuture;

    private OrientationManager     mOrientationManager;
    private CrashListener          mCrashListener;

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The strict thread policy is switched on for every build type other than production and
        // appstore, compared ignoring case.
        if(!BuildInfo.getBuildType(this).equalsIgnoreCase("production") &&
                !BuildInfo.getBuildType(this).equalsIgnoreCase("appstore"))
        {
            SylarixStrictMode.SwitchThreadPolicy(SylarixStrictMode.NewStrictThreadPolicy());
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // Registered before super.onCreate so the callbacks also receive this activity's own
        // creation; the Swrve app id resource must parse as an integer or Integer.valueOf throws.
        registerActivityLifecycleCallbacks(new SylarixSwrve(Integer.valueOf(getString(R.string.swrve_app_id)),
                getString(R.string.swrve_api_key), getString(R.string.swrve_store)));
        registerActivityLifecycleCallbacks(new SylarixParse());

        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        SylarixFacebook.onCreate(this, savedInstanceState);
        HelpDialog.onCreate(this);        
        
        // Re-reads the orientation settings whenever the system auto-rotate setting changes.
        getContentResolver().registerContentObserver(Settings.System.getUriFor(
                Settings.System.ACCELEROMETER_ROTATION), true,
                contentObserver);

        mOrientationManager = new OrientationManager(this);

        mOrientationManager.phoneSettings(true, false);
        mOrientationManager.phabletSettings(true, false);
        mOrientationManager.tabletSettings(true, false);
        mOrientationManager.updateOrientationSettings();

        // The cover is shown at once on start and stays until hideSplashCover is called.
        SplashCoverView.setOrientation(getResources().getConfiguration().orientation);
        SplashCoverView.ShowInstant(Sylarix.getActivity());

        SylarixGLSurfaceView.setEnableMultitouchGestures(false);
        BlockingManager.addBlockingListener( this );

        // One worker thread runs the delayed OrientationTask that resizeHandled schedules.
        mScheduledPoolExecutor = new ScheduledThreadPoolExecutor(1);

        GLSurfaceViewV17.RegisterWindowResizeListener(this);

        mCrashListener = new CrashListener();

        // Native part of HockeyApp initialization
        if (mHockeyNativeTask != null)
            mHockeyNativeTask.cancel(false);

        mHockeyNativeTask = new HockeyAppNativeTask(this);
        mHockeyNativeTask.execute();
    }

    @Override
    protected void onPause()
    {
        // The native audio call is posted to the GL thread; onPause carries on without waiting for
        // it.
        Sylarix.runOnGLThread(new Runnable() { public void run()
        {
            nativeAudioOff();
        } });

        super.onPause();
        mActivityIsResumed = false;
    }

    @Override
    protected void onResume()
    {
        Sylarix.runOnGLThread(new Runnable() { public void run()
        {
            nativeAudioOn();
        } });
        super.onResume();
        mActivityIsResumed = true;

        // Java part of HockeyApp initialization
        if (mHockeyJavaTask != null)
            mHockeyJavaTask.cancel(false);

        mHockeyJavaTask = new HockeyAppJavaTask(this);
        mHockeyJavaTask.execute();

        if( mForcedSplashShown )
        {
            mForcedSplashShown = false;
            SplashCoverView.FadeOut();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration conf)
    {
        super.onConfigurationChanged(conf);

        SplashCoverView.setOrientation(conf.orientation);

        // Only a change while paused with no cover showing or opaque forces the cover up, and the
        // flag lets onResume fade it out again.
        if( !mActivityIsResumed && !SplashCoverView.isCoverOpaque() && !SplashCoverView.isCoverShowing() )
        {
            SplashCoverView.ShowInstant(Sylarix.getActivity());
            mForcedSplashShown = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // forwarding facebook callback
        if (!SylarixFacebook.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    public static void FinishApp() {
        Sylarix.getActivity().finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SylarixFacebook.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SylarixFacebook.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SylarixFacebook.onStop();

        Sylarix.getActivity().runOnUiThread(new Runnable() { public void run()
        {
            // Shown instantly unless it is already opaque; it stays until hideSplashCover fades or
            // hides it.
            if( !SplashCoverView.isCoverOpaque() )
            {
                SplashCoverView.ShowInstant(Sylarix.getActivity());
            }

        } } );

        // Only one block is taken, however many times onStop runs before hideSplashCover releases
        // it.
        if( mBlockingId == null ) {
            mBlockingId = BlockingManager.block();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        CommonUtils.stopSwrveSendTimer();
        // Ending the process after destroy means static state, such as mBlockingId and the Swrve
        // timer, starts fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The key code goes to native code on the GL thread, a missing native method is only
        // logged, and super still handles the key whatever the native side does.
        Sylarix.runOnGLThread(
                new Runnable() { public void run() { // run on GL thread!
                    try {
                        nativeOnKeyDown(keyCode);
                    } catch (UnsatisfiedLinkError e) {
                        Log.d("SkyCharms.GameActivity.onKeyDown", "Error: " + e.toString());
                    }
                }
        });

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the cover on the UI thread with a fade, as hideSplashCover hides it.
     */
    public static void showSplashCover() {
        Sylarix.getActivity().runOnUiThread(new Runnable() { public void run()
        {
            SplashCoverView.FadeIn(Sylarix.getActivity());
        } } );
    }
    /**
     * The cover change runs on the UI thread, while the BlockingManager block from onStop is
     * released at once on the calling thread.
     */
    public static void hideSplashCover(final boolean instant) {
        Sylarix.getActivity().runOnUiThread(new Runnable() { public void run()
        {
            if( instant )
                SplashCoverView.HideInstant();
            else
                SplashCoverView.FadeOut();

        } } );

        if( mBlockingId != null ) {
            BlockingManager.unblock(mBlockingId);
            mBlockingId = null;
        }
    }

    class HockeyAppJavaTask extends AsyncTask<Void, Void, Void> {

        private Activity mActivity;
        public HockeyAppJavaTask(Activity activity) {
            mActivity = activity;
        }

        @Override
        protected Void doInBackground(Void... p) {
            String hockeyAppId = mActivity.getString(R.string.hockeyapp_id);
            // Registration is repeated on every resume, off the UI thread, with the shared
            // CrashListener.
            CrashManager.register(mActivity, hockeyAppId, mCrashListener);

            return null;
        }
    }

    class HockeyAppNativeTask extends AsyncTask<Void, Void, Void> {

        private Activity mActivity;
        public HockeyAppNativeTask(Activity activity) {
            mActivity = activity;
        }

        @Override
        protected Void doInBackground(Void... p) {
            // Breakpad setup is posted to the GL thread and not awaited, so dump file handling can
            // begin before it runs.
            initHockeyApp_Native();
            processHockeyApp_Native();
            
            return null;
        }

        private void initHockeyApp_Native() {
            Constants.loadFromContext(mActivity);
            Sylarix.runOnGLThread(new Runnable() { public void run() {
                initBreakpadNative( Constants.FILES_PATH );
            }});
        }

        private void processHockeyApp_Native() {
            String hockeyAppId = mActivity.getString(R.string.hockeyapp_id);
            NativeCrashManager.handleDumpFiles(mActivity, hockeyAppId);
        }
    }

    @Override
    public void onEnterBlockingSection() {
        // While a blocking section lasts, resizes are refused and touch events are not delivered
        // to the GL view.
        mOrientationManager.disallowResize();
        SylarixGLSurfaceView.setDeliverTouchEvents(false);
    }

    @Override
    public void onLeaveBlockingSection() {
        mOrientationManager.allowResize();
        SylarixGLSurfaceView.setDeliverTouchEvents(true);
    }

    @Override
    public void resizeInitiated() {
        // A new resize cancels the pending unlock from resizeHandled, so resizing stays locked
        // until this resize is handled too.
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(false);
            mScheduledFuture  = null;
        }

        mOrientationManager.disallowResize();
    }

    /**
     * The Handler binds to the thread that builds the activity, so onChange runs there.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mOrientationManager.updateOrientationSettings();
        }
    };

    @Override
    public void resizeHandled() {
        Runnable task = new OrientationTask(mOrientationManager);
        // Resizing is allowed again one second after a resize is handled, unless resizeInitiated
        // cancels the task first.
        mScheduledFuture = mScheduledPoolExecutor.schedule(task, 1000, TimeUnit.MILLISECONDS);
    }

    static class OrientationTask implements Runnable {

        private OrientationManager mOrientationMan;

        OrientationTask(OrientationManager man) {
            mOrientationMan = man;
        }

        @Override
        public void run() {
            mOrientationMan.allowResize();
        }
    }

    private native void initBreakpadNative(String dumpPath);

    private static native void nativeAudioOff();

    private static native void nativeAudioOn();

    private static native void nativeOnKeyDown(int keyCode);
}
