/*
 * Drives StoreActivity's game screen under Robolectric. It checks the engine calls that lifecycle,
 * keys, text input and touches produce, and how the splash cover, the orientation manager, the
 * help page and the reachability checker behave. The activity's frame layout holds the DummyEdit
 * at index 0 and, while it is shown, the cover on top at index 2; glView finds the GL view among
 * the children. Each test starts with the cover opaque after the first frame, and hideCover checks
 * after every test that it can still become transparent. frame ends the cover's finished animation
 * as a drawn frame would, and allowsResize reads the orientation manager's private flag by
 * reflection.
 */
package com.sylarix.skycharms;

import static com.sylarix.EngineLog.awaitEngine;
import static com.sylarix.EngineLog.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sylarix.lib.DummyEdit;
import com.sylarix.lib.GlobalVars;
import com.sylarix.lib.Sylarix;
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
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The game screen as StoreActivity builds it: lifecycle, input, orientation, splash cover, help,
 * and reachability, which needs the game's connection.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private ActivityController<StoreActivity> controller;
    private StoreActivity game;

    @Before
    public void startGame() {
        // Granted before setup so the activity already holds these permissions when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        controller = Robolectric.buildActivity(StoreActivity.class).setup();
        game = controller.get();
        // One frame after setup, the cover must be fully shown.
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
        // Clearing the log means the following awaits can only match calls made after this point,
        // so the second nativeAudioOn must come from the resume.
        ShadowLog.clear();
        controller.pause();
        awaitEngine("nativeAudioOff()");
        controller.resume();
        awaitEngine("nativeAudioOn()");
        game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // 24 is KEYCODE_VOLUME_UP, passed to the engine unchanged.
        awaitEngine("nativeOnKeyDown(24)");
    }

    @Test
    public void stopCoversAndBlocksResizeAndTouchUntilTheEngineHidesTheCover() throws Exception {
        SylarixGLSurfaceView view = glView();
        // The cover starts out hidden, so it is the stop that brings it back.
        GameActivity.hideSplashCover(true);
        frame();
        controller.pause().stop();
        frame();
        assertTrue(SplashCoverView.isCoverOpaque());
        assertFalse(allowsResize());
        ShadowLog.clear();
        // This touch-down arrives while the cover is up and must never reach the engine.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // Index 2 is the cover, on top of the frame layout.
        View cover = game.GetParentFramelayout().getChildAt(2);
        Animation shown = cover.getAnimation();
        // false starts a delayed fade instead of hiding the cover at once, and resizing and
        // touches are allowed again immediately.
        GameActivity.hideSplashCover(false);
        assertTrue(allowsResize());
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
        // The later touch-up arrives as pointer 0 with action 1 at 30,40, and the blocked down
        // left no action-0 call.
        awaitEngine("nativeTouch(0, 1, 30, 40)");
        assertEquals(Collections.emptyList(), calls("nativeTouch(0, 0"));
        // The fade begins half a second later.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        assertTrue(SplashCoverView.isCoverHiding());
        // At 400 ms the fade has not started, so the cover still runs the animation it had while
        // shown.
        assertEquals(shown, cover.getAnimation());
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        // By 900 ms a new animation, the fade-out, has replaced it.
        assertTrue(cover.getAnimation() != shown);
        frame();
        assertTrue(SplashCoverView.isCoverTransparent());
    }

    @Test
    public void configurationChangeWhilePausedCoversTheScreenUntilResume() {
        GameActivity.hideSplashCover(true);
        frame();
        controller.pause();
        Configuration landscape = new Configuration(game.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating while paused covers the screen, and the following resume starts the fade.
        controller.configurationChange(landscape);
        frame();
        assertTrue(SplashCoverView.isCoverOpaque());
        controller.resume();
        assertTrue(SplashCoverView.isCoverHiding());
        shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
        frame();
        assertTrue(SplashCoverView.isCoverTransparent());
        // FinishApp finishes the current game activity.
        GameActivity.FinishApp();
        assertTrue(game.isFinishing());
    }

    @Test
    public void typingDeletingEnterAndBackReachTheEngine() throws Exception {
        DummyEdit edit = (DummyEdit) game.GetParentFramelayout().getChildAt(0);
        InputMethodManager ime = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        Sylarix.showKeyboard();
        // Calling show twice checks that a repeated call leaves the edit focused and the keyboard
        // up.
        Sylarix.showKeyboard();
        assertTrue(edit.isFocused() && shadowOf(ime).isSoftInputVisible());
        // Appends h, é, a space and the moon, which is two UTF-16 units forming one code point.
        edit.append("h\u00e9 \ud83c\udf19");
        // Indices 3 to 5 are the moon's two units, so this removes one code point.
        edit.getText().delete(3, 5);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Special keys arrive negated, as -66 for the enter sent on IME_ACTION_DONE, -67 for
        // delete and -4 for back. Text arrives as positive code points, such as 104 for h.
        awaitEngine("nativeKeyDown(-66)");
        // Each code point once; the moon is one code point, so deleting it is one delete.
        assertEquals(Arrays.asList("nativeKeyDown(104)", "nativeKeyDown(233)", "nativeKeyDown(32)", "nativeKeyDown(127769)",
                "nativeKeyDown(-67)", "nativeKeyDown(-66)"), calls("nativeKeyDown("));
        Sylarix.hideKeyboard();
        assertFalse(shadowOf(ime).isSoftInputVisible());
        // With the keyboard hidden, the typed x is not sent. The back key is consumed and reported
        // as -4.
        edit.append("x");
        assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        awaitEngine("nativeKeyDown(-4)");
        assertEquals(Collections.emptyList(), calls("nativeKeyDown(120)"));
    }

    @Test
    public void touchesReachTheEngineAndPinchOnlyWhenGesturesAreOn() throws Exception {
        SylarixGLSurfaceView view = glView();
        // Gestures start off, so the two-finger move is sent as plain touches: pointer id, action
        // (0 down, 1 up, 2 move) and coordinates.
        pinch(view);
        awaitEngine("nativeTouch(0, 0, 60, 100)");
        awaitEngine("nativeTouch(1, 0, 260, 100)");
        awaitEngine("nativeTouch(0, 2, 10, 100)");
        awaitEngine("nativeTouch(1, 2, 310, 100)");
        awaitEngine("nativeTouch(1, 1, 320, 100)");
        assertEquals(Collections.emptyList(), calls("nativeScale"));
        SylarixGLSurfaceView.setEnableMultitouchGestures(true);
        pinch(view);
        // The focus 160,100 is the midpoint of the fingers at 60 and 260.
        awaitEngine("nativeScaleBegin(160, 100, ");
        awaitEngine("nativeScale(160, 100, ");
        awaitEngine("nativeScaleEnd()");
    }

    private static void pinch(SylarixGLSurfaceView view) {
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60));
        // Second finger down, with pointer index 1 encoded in the action's pointer-index bits.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 310));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 320));
        // The second finger lifts at 320, then the first lifts.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 320));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0));
    }

    /**
     * Builds one event with a pointer for each x coordinate, with ids counting up from 0 and every
     * y at 100.
     */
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
        // Down time 0 and event time 10; meta and button state 0, x and y precision 1, and device,
        // edge flags, source and flags 0.
        return MotionEvent.obtain(0, 10, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void orientationFollowsAutoRotateAndResizeIsReallowedASecondAfterIt() throws Exception {
        // With auto-rotate off, the game is locked to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        Settings.System.putInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // The change is notified explicitly so that the activity's observer on this setting runs.
        game.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());

        long resized = System.currentTimeMillis();
        // A layout at a new size counts as a resize, and resizing is then held off.
        glView().layout(0, 0, 470, 320);
        assertFalse(allowsResize());
        // Polls for up to 5 s, letting posted work run, until resizing is allowed again; it must
        // not come back before 1000 ms.
        while (!allowsResize() && System.currentTimeMillis() - resized < 5000) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(allowsResize());
        assertTrue(System.currentTimeMillis() - resized >= 1000);
    }

    @Test
    public void coverPicksTheImageForOrientationAndShapeAndFades() throws Exception {
        // Landscape selects the splash_landscape_wide drawable for this screen.
        SplashCoverView.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        SplashCoverView cover = (SplashCoverView) game.GetParentFramelayout().getChildAt(2);
        assertEquals(R.drawable.splash_landscape_wide, shadowOf(cover.getDrawable()).getCreatedFromResId());
        SplashCoverView.FadeOut();
        assertTrue(SplashCoverView.isCoverHiding());
        shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
        frame();
        assertTrue(SplashCoverView.isCoverTransparent());
        // Once transparent, the cover is removed and two children remain.
        assertEquals(2, game.GetParentFramelayout().getChildCount());
        SplashCoverView.setOrientation(Configuration.ORIENTATION_PORTRAIT);
        // Showing again adds a new cover view, so the view is looked up again below.
        GameActivity.showSplashCover();
        assertTrue(SplashCoverView.isCoverShowing());
        cover = (SplashCoverView) game.GetParentFramelayout().getChildAt(2);
        assertEquals(R.drawable.splash_portrait_wide, shadowOf(cover.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        frame();
        assertTrue(SplashCoverView.isCoverOpaque());
        // Shown again before the fade-out's delay is over, it stays shown.
        SplashCoverView.FadeOut();
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        GameActivity.showSplashCover();
        Animation fadeIn = cover.getAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
        frame();
        assertTrue(SplashCoverView.isCoverOpaque());
        assertEquals(fadeIn, cover.getAnimation());
    }

    @Test
    public void reachabilityPollsTheHostAtTheIntervalUntilDestroyed() throws Exception {
        final List<Long> polls = Collections.synchronizedList(new ArrayList<Long>());
        final String[] request = new String[1];
        // A loopback server socket serves as the HTTP proxy. Its thread records each request line
        // and poll time and answers 404, which the checker still counts as the host reached.
        final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket socket = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    request[0] = in.readLine();
                    // Header lines are skipped up to the blank line that ends them.
                    while (!in.readLine().isEmpty()) { }
                    polls.add(System.currentTimeMillis());
                    socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (IOException closed) {
                }
            }
        }).start();
        // The reference host is reached through a proxy on this machine, which answers as it does.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            ShadowLog.clear();
            Reachability.initialize();
            awaitEngine("reportHostReached(true)");
            assertTrue(request[0], request[0].startsWith("GET http://api.parse.com"));
            int before = polls.size();
            // At a 3-second interval, two polls must be at least 2.9 s apart, which leaves room
            // for timer slack.
            Reachability.setInterval(3);
            awaitPolls(polls, before + 2);
            assertTrue(polls.get(before + 1) - polls.get(before) >= 2900);
            long reset = System.currentTimeMillis();
            // resetInterval polls right away, well under 2 s later, instead of waiting out the
            // interval.
            Reachability.resetInterval();
            awaitPolls(polls, before + 3);
            assertTrue(polls.get(before + 2) - reset < 2000);

            // Offline it reports false without trying the host.
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            int online = polls.size();
            // With no active network, resetting reports false, and the unchanged poll count shows
            // that no request was made.
            Reachability.resetInterval();
            awaitEngine("reportHostReached(false)");
            assertEquals(online, polls.size());
            Reachability.destroy();
            ShadowLog.clear();
            // It starts again at once, with one checker.
            Reachability.initialize();
            awaitEngine("reportHostReached(false)");
            // Half a second later there is still a single report, so no earlier checker is
            // running.
            Thread.sleep(500);
            assertEquals(1, calls("reportHostReached").size());
            Reachability.destroy();
            ShadowLog.clear();
            // No report for 3.5 s after destroy shows that polling has stopped.
            Thread.sleep(3500);
            assertEquals(Collections.emptyList(), calls("reportHostReached"));
        } finally {
            // The proxy properties are JVM-wide, so they are cleared for later tests.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.close();
        }
    }

    private static void awaitPolls(List<Long> polls, int count) throws InterruptedException {
        // Waits at most 200 × 50 ms, 10 s, for the count.
        for (int i = 0; i < 200 && polls.size() < count; i++) Thread.sleep(50);
        assertTrue(polls.size() >= count);
    }

    @Test
    public void helpShowsThePageInTheSavedLanguageAndBackClosesIt() {
        // Stored and synced so that the help page reads the saved language.
        GlobalVars.setString("language", "de");
        GlobalVars.sync();
        HelpDialog.showHelp();
        // Once laid out at its size, the page asks for no more layouts: the UI thread goes idle.
        runTasks();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        WebView page = game.findViewById(R.id.webview);
        assertEquals("https://www.sylarix.com/help/skycharms/?lang=de", shadowOf(page).getLastLoadedUrl());
        assertEquals("de", CommonUtils.getString("language", "en"));
        // The header keeps its bitmap's proportions at the page's width.
        Bitmap header = ((BitmapDrawable) ((ImageView) game.findViewById(R.id.header)).getDrawable()).getBitmap();
        View headerLayout = game.findViewById(R.id.header_layout);
        assertTrue(headerLayout.getWidth() > 0);
        // For example, a 600-pixel-wide layout and a 300x100 bitmap give a height of 200; the
        // 1-pixel tolerance covers integer rounding.
        assertEquals(headerLayout.getWidth() * header.getHeight() / header.getWidth(), headerLayout.getLayoutParams().height, 1);
        // The back button removes the page.
        game.findViewById(R.id.back_button).performClick();
        runTasks();
        assertEquals(null, game.findViewById(R.id.webview));
        // The back key closes it too, and the game goes on.
        HelpDialog.showHelp();
        runTasks();
        // A full down and up pair of the back key closes the help page without finishing the
        // activity.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        runTasks();
        assertEquals(null, game.findViewById(R.id.webview));
        assertFalse(game.isFinishing());
    }

    private static void runTasks() {
        // Runs at most 30 tasks, so a page that kept requesting layouts leaves the looper busy and
        // fails the idle check instead of hanging the test.
        for (int i = 0; i < 30 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private boolean allowsResize() throws Exception {
        // Reads the private mAllowResize flag of the activity's orientation manager by reflection,
        // so renaming either field breaks this helper.
        Field manager = GameActivity.class.getDeclaredField("mOrientationManager");
        Field allowResize = OrientationManager.class.getDeclaredField("mAllowResize");
        manager.setAccessible(true);
        allowResize.setAccessible(true);
        return (Boolean) allowResize.get(manager.get(game));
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
        // The cover, when present, is the top child.
        View top = frame.getChildAt(frame.getChildCount() - 1);
        if (top instanceof SplashCoverView && top.getAnimation() != null && top.getAnimation().hasEnded())
            ((SplashCoverView) top).onAnimationEnd();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
