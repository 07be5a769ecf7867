package com.sylarix.skycharms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sylarix.lib.DummyEdit;
import com.sylarix.lib.GlobalVars;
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

import java.lang.reflect.Field;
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

    @Test
    public void configurationChangeWhilePausedCoversTheScreenUntilResume() {
        GameActivity.hideSplashCover(true);
        frame();
        controller.pause();
        Configuration landscape = new Configuration(game.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        frame();
        assertTrue(SplashCoverView.isCoverOpaque());
        controller.resume();
        assertTrue(SplashCoverView.isCoverHiding());
        shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
        frame();
        assertTrue(SplashCoverView.isCoverTransparent());
        GameActivity.FinishApp();
        assertTrue(game.isFinishing());
    }

    @Test
    public void typingDeletingEnterAndBackReachTheEngine() throws Exception {
        DummyEdit edit = (DummyEdit) game.GetParentFramelayout().getChildAt(0);
        edit.append("h\u00e9");
        awaitEngine("nativeKeyDown(104)");
        awaitEngine("nativeKeyDown(233)");
        edit.getText().delete(1, 2);
        awaitEngine("nativeKeyDown(-67)");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitEngine("nativeKeyDown(-66)");
        assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        awaitEngine("nativeKeyDown(-4)");
    }

    @Test
    public void pinchReachesTheEngineWhenGesturesAreOn() throws Exception {
        SylarixGLSurfaceView view = glView();
        SylarixGLSurfaceView.setEnableMultitouchGestures(true);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 310));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 320));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 320));
        awaitEngine("nativeTouch(1, 0, 260, 100)");
        awaitEngine("nativeScaleBegin(160, 100, ");
        awaitEngine("nativeScale(160, 100, ");
        awaitEngine("nativeScaleEnd()");
    }

    private static MotionEvent touch(int action, int... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, 10, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void orientationFollowsAutoRotateAndResizeIsReallowedASecondAfterIt() throws Exception {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        Settings.System.putInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        game.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());

        Field manager = GameActivity.class.getDeclaredField("mOrientationManager");
        Field allowResize = OrientationManager.class.getDeclaredField("mAllowResize");
        manager.setAccessible(true);
        allowResize.setAccessible(true);
        Object orientation = manager.get(game);
        long resized = System.currentTimeMillis();
        glView().layout(0, 0, 470, 320);
        assertFalse((Boolean) allowResize.get(orientation));
        while (!(Boolean) allowResize.get(orientation) && System.currentTimeMillis() - resized < 5000) {
            idle();
            Thread.sleep(20);
        }
        assertTrue((Boolean) allowResize.get(orientation));
        assertTrue(System.currentTimeMillis() - resized >= 1000);
    }

    @Test
    public void coverPicksTheImageForOrientationAndShapeAndFades() throws Exception {
        SplashCoverView.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        SplashCoverView cover = (SplashCoverView) game.GetParentFramelayout().getChildAt(2);
        assertEquals(R.drawable.splash_landscape_wide, shadowOf(cover.getDrawable()).getCreatedFromResId());
        SplashCoverView.FadeOut();
        assertTrue(SplashCoverView.isCoverHiding());
        shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
        frame();
        assertTrue(SplashCoverView.isCoverTransparent());
        assertEquals(2, game.GetParentFramelayout().getChildCount());
        SplashCoverView.setOrientation(Configuration.ORIENTATION_PORTRAIT);
        SplashCoverView.FadeIn(game);
        assertTrue(SplashCoverView.isCoverShowing());
        cover = (SplashCoverView) game.GetParentFramelayout().getChildAt(2);
        assertEquals(R.drawable.splash_portrait_wide, shadowOf(cover.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        frame();
        assertTrue(SplashCoverView.isCoverOpaque());
    }

    @Test
    public void helpShowsThePageInTheSavedLanguageAndBackClosesIt() {
        GlobalVars.setString("language", "de");
        GlobalVars.sync();
        HelpDialog.showHelp();
        // The page's layout listeners lay it out again on every frame, so the UI thread is never
        // idle while it is shown: run a few frames' worth of tasks.
        runTasks();
        WebView page = game.findViewById(R.id.webview);
        assertEquals("https://www.sylarix.com/help/skycharms/?lang=de", shadowOf(page).getLastLoadedUrl());
        game.findViewById(R.id.back_button).performClick();
        runTasks();
        assertEquals(null, game.findViewById(R.id.webview));
    }

    private static void runTasks() {
        for (int i = 0; i < 30 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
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

    public static void awaitEngine(String call) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
                if (item.msg.startsWith(call)) return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("engine never got " + call + "; it got " + ShadowLog.getLogsForTag("Engine"));
    }
}
