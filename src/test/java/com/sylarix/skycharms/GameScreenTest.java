package com.sylarix.skycharms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sylarix.lib.SylarixGLSurfaceView;
import com.sylarix.skycharms_gplay.StoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

/**
 * The game screen as StoreActivity builds it: lifecycle, input, orientation, splash cover, help.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private ActivityController<StoreActivity> controller;
    private StoreActivity game;

    @Before
    public void startGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        controller = Robolectric.buildActivity(StoreActivity.class).setup();
        game = controller.get();
        frame();
        assertTrue(SplashCoverView.isCoverOpaque());
    }

    /** The engine hides the cover once its first frame is ready. */
    @After
    public void hideCover() {
        GameActivity.hideSplashCover(true);
        frame();
        assertTrue(SplashCoverView.isCoverTransparent());
    }

    @Test
    public void pauseResumeStopAndKeysReachTheEngine() throws Exception {
        awaitEngine("nativeAudioOn()");
        ShadowLog.clear();
        controller.pause();
        awaitEngine("nativeAudioOff()");
        controller.resume();
        awaitEngine("nativeAudioOn()");
        game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        awaitEngine("nativeOnKeyDown(24)");
    }

    @Test
    public void stopCoversAndBlocksTouchUntilTheEngineHidesTheCover() throws Exception {
        SylarixGLSurfaceView view = glView();
        GameActivity.hideSplashCover(true);
        frame();
        controller.pause().stop();
        frame();
        assertTrue(SplashCoverView.isCoverOpaque());
        ShadowLog.clear();
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        GameActivity.hideSplashCover(true);
        frame();
        assertTrue(SplashCoverView.isCoverTransparent());
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
        awaitEngine("nativeTouch(0, 1, 30, 40)");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) assertFalse(item.msg, item.msg.startsWith("nativeTouch(0, 0"));
    }

    private SylarixGLSurfaceView glView() {
        for (int i = 0; i < game.GetParentFramelayout().getChildCount(); i++) {
            View child = game.GetParentFramelayout().getChildAt(i);
            if (child instanceof SylarixGLSurfaceView) return (SylarixGLSurfaceView) child;
        }
        throw new AssertionError("no GL view");
    }

    /**
     * Idles the UI thread and ends the cover's finished animation, as the frame drawn after it does
     * on a device (Robolectric runs view animations without drawing them).
     */
    private void frame() {
        idle();
        FrameLayout frame = game.GetParentFramelayout();
        View top = frame.getChildAt(frame.getChildCount() - 1);
        if (top instanceof SplashCoverView && top.getAnimation() != null && top.getAnimation().hasEnded())
            ((SplashCoverView) top).onAnimationEnd();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void awaitEngine(String call) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
                if (item.msg.equals(call)) return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("engine never got " + call + "; it got " + ShadowLog.getLogsForTag("Engine"));
    }
}
