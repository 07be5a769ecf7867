/*
 * Robolectric tests that drive the store activity and the analytics wrappers, and check their
 * effects only through the messages Robolectric captures per log tag. The first test starts the
 * activity and checks the Swrve session, the send timer, the upload of a native crash dump and the
 * crash handler, and then that pausing ends the session. The second builds a Swrve instance by
 * hand from a config. The third checks that MobileAppTracker drops user and event calls made
 * before it is started. Work that runs off the test thread is awaited by polling the log for up to
 * about five seconds.
 */
package com.sylarix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.google.android.gms.common.PlayServices;
import com.swrve.sdk.ISwrve;
import com.swrve.sdk.SwrveIAPRewards;
import com.swrve.sdk.config.SwrveConfig;
import com.sylarix.skycharms.CommonUtils;
import com.sylarix.skycharms_gplay.MATWrapper;
import com.sylarix.skycharms_gplay.StoreActivity;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/** Swrve session, MobileAppTracker and crash reporting, from the game activity's lifecycle and their calls. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Robolectric's application, used for granting permissions, for the files directory and for
     * the advertising id lookup.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Joins every message under the tag, one per line and in log order. Its length is used later
     * as a start position for await, which holds only because a tag's log grows and is never
     * cleared within a test.
     */
    private static String log(String tag) {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) all.append(item.msg).append('\n');
        return all.toString();
    }

    /**
     * Searches the tag's whole log.
     */
    private static boolean await(String tag, String part) throws InterruptedException {
        return await(tag, part, 0);
    }

    /** Waits for part in the tag's log from position from on. */
    private static boolean await(String tag, String part, int from) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, so about 5 s, then checks once more. It returns
        // false rather than failing, so the caller decides what to assert. from must not exceed
        // the log's current length, which holds when it was taken from an earlier
        // log(tag).length().
        for (int i = 0; i < 100 && !log(tag).substring(from).contains(part); i++) Thread.sleep(50);
        return log(tag).substring(from).contains(part);
    }

    private ActivityController<StoreActivity> startGame() {
        // Granted before the activity is built, so any permission check made in its create, start
        // or resume callbacks finds them granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        return Robolectric.buildActivity(StoreActivity.class).setup();
    }

    @Test
    public void gameActivityRunsSwrveSessionAndCrashReporting() throws Exception {
        File dump = new File(app.getFilesDir(), "3f2a.dmp"); // left by the engine's breakpad
        // 64 zero bytes, so the dump size that HockeyApp reports further down is 64.
        try (FileOutputStream out = new FileOutputStream(dump)) {
            out.write(new byte[64]);
        }
        // The default uncaught exception handler is JVM-wide; it is restored in finally so the
        // handler registered during this test does not carry over into other tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            ActivityController<StoreActivity> game = startGame();
            assertTrue(SwrveSDKWrapper.isReady());
            assertTrue(SylarixSwrve.isSessionActive());
            int sent = log("SwrveSDK").length(); // the session start is queued, not yet sent
            CommonUtils.startSwrveSendTimer(60);
            CommonUtils.startSwrveSendTimer(1); // replaces the first
            // Only text after position sent counts, so this passes only if the one-second timer,
            // not an earlier send, delivered the session start.
            assertTrue(await("SwrveSDK", ": session_start", sent));

            assertTrue(await("Engine", "initBreakpadNative(" + app.getFilesDir().getAbsolutePath() + ")"));
            assertTrue(await("HockeyApp", "native crash 3f2a.dmp (64 bytes) for app 00000000000000000000000000000000"));
            // The dump is removed once it has been reported.
            assertFalse(dump.exists());
            // Registration happens off the test thread, so poll with the same roughly 5 s budget
            // as await.
            for (int i = 0; i < 100 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler); i++) {
                Thread.sleep(50);
            }
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler); // CrashManager registered

            game.pause();
            assertFalse(SylarixSwrve.isSessionActive());
            assertTrue(log("SwrveSDK").contains(": session_end"));
            // This purchase is made after the pause has ended the session.
            SwrveSDKWrapper.iapGPlay("gems", 0.99, "EUR", null, "data", "sig");
            Thread.sleep(1500); // the timer sends nothing outside a session
            assertFalse(log("SwrveSDK").contains("iap product=gems"));
        } finally {
            // Stopped in finally, so a timer left running cannot send events into later tests.
            CommonUtils.stopSwrveSendTimer();
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void wrapperHelpersReachTheInstance() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SwrveConfig config = new SwrveConfig();
        // An empty sender id leaves the config's sender unset, while "4711" is stored as given.
        SwrveSDKWrapper.injectSenderId(config, "");
        assertNull(config.getSenderId());
        SwrveSDKWrapper.injectSenderId(config, "4711");
        assertEquals("4711", config.getSenderId());

        ISwrve swrve = SwrveSDKWrapper.recreateInstance(activity, app, 7, "key", config);
        // The instance counts as ready only once onCreate has run for an activity.
        assertFalse(SwrveSDKWrapper.isReady()); // created, no user yet
        swrve.onCreate(activity);
        assertTrue(SwrveSDKWrapper.isReady());
        SwrveSDKWrapper.iapGPlay("pearls", 0.99, "EUR", new SwrveIAPRewards(), "data", "sig");
        // Drops the pearls purchase queued above, so only the coins purchase is sent, as the
        // asserts on "coins" and "pearls" show.
        SwrveSDKWrapper.clearCachedEvents();
        SwrveSDKWrapper.iapGPlay("coins", 1.99, "USD", null, "data2", "sig2");
        swrve.sendQueuedEvents();
        String sent = log("SwrveSDK");
        assertTrue(sent.contains("sender 4711"));
        assertTrue(sent.contains("iap product=coins price=1.99 currency=USD receipt=data2 signature=sig2"));
        assertFalse(sent.contains("pearls"));
        // Nothing is logged under the wrapper's own tag on this path.
        assertEquals("", log("SylarixSwrve"));
    }

    @Test
    public void matMeasuresOnlyAfterStart() throws Exception {
        startGame();
        MATWrapper.setUserId("early");
        MATWrapper.trackEvent("early_event");
        MATWrapper.handleOpenUrl("skycharms://ref?src=mail");
        // The game is running but MAT is not started yet, so none of these three calls logs
        // anything. The open URL is still reported after start (the referral url check below),
        // while the early user id and event never appear.
        assertEquals("", log("MobileAppTracker"));

        MATWrapper.startMAT("adv1", "key1");
        MATWrapper.setUserId("u7");
        MATWrapper.trackEvent("tutorial");
        MATWrapper.measureSession();
        MATWrapper.trackAchievedLevel(4);
        MATWrapper.trackPurchase("gems", 0.5f, "EUR", "Gems", "{receipt}", "sig");
        // The advertising id comes from PlayServices for this application and arrives
        // asynchronously, hence await rather than a plain contains.
        assertTrue(await("MobileAppTracker", "google advertising id " + PlayServices.of(app).advertisingId + " limited false"));
        assertTrue(await("MobileAppTracker", "app ad tracking true"));
        String mat = log("MobileAppTracker");
        assertTrue(mat.contains("referral url skycharms://ref?src=mail"));
        // No level has been set, so the tutorial event carries level=0.
        assertTrue(mat.contains("measure adv1: tutorial level=0"));
        assertTrue(mat.contains("measure adv1: session user=u7"));
        // trackAchievedLevel(4) logs two measurements: level_achieved with level and attribute1
        // both 4, and a separate event named AchievedLevel4.
        assertTrue(mat.contains("measure adv1: level_achieved level=4 attribute1=4"));
        assertTrue(mat.contains("measure adv1: AchievedLevel4 "));
        // The single item is quantity 1 at 0.5, giving item revenue 0.5, while the purchase-level
        // revenue is 0.0 and ref repeats the product id.
        assertTrue(mat.contains("purchase level=0 attribute1=null items=[gems x1 at 0.5 revenue 0.5] revenue=0.0"
                + " currency=EUR ref=gems receipt={receipt} signature=sig"));
        assertFalse(mat.contains("early"));
    }
}
