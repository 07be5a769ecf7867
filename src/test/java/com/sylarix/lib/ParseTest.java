/*
 * Drives the engine's Parse bridge against the backend that SylarixParse.init connects to, and
 * checks which engine callback each call produces. Every operation, blocking or not, reports
 * through an engine call that carries an error code, an operation type and the caller's callback
 * id. op builds that call text, and as the tests pair them the types are 0 fetch, 1 save, 2
 * refresh and 3 delete. holdGlThread blocks the GL thread so a test can tell results routed
 * through that thread from results delivered without it. setUp starts a game activity and
 * initialises Parse before each test, and tearDown destroys the activity.
 */
package com.sylarix.lib;

import static com.sylarix.EngineLog.awaitEngine;
import static com.sylarix.EngineLog.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.sylarix.skycharms_gplay.StoreActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ParseTest {

    /**
     * Wildcard type because one test swaps in a StoreActivity controller.
     */
    private ActivityController<? extends SylarixActivity> game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(SylarixActivity.class).setup();
        SylarixParse.init("app-id", "client-key");
    }

    @After
    public void tearDown() {
        game.destroy();
    }

    /**
     * For example op(0, 1, 1) is the text of a successful save answered to callback 1.
     */
    private static String op(int error, int type, long callback) {
        return "nativeOnObjectOperationCompleted(" + error + ", " + type + ", " + callback + ")";
    }

    /** Holds the GL thread until the returned latch is counted down. */
    static CountDownLatch holdGlThread() {
        // The latch is returned so the test can release the GL thread in a finally block; a failed
        // assertion would otherwise leave the thread blocked for every later test.
        final CountDownLatch release = new CountDownLatch(1);
        Sylarix.runOnGLThread(() -> {
            try {
                // An interrupt ends the wait early and frees the GL thread.
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        return release;
    }

    @Test
    public void objectSavedFetchedRefreshedAndDeleted() throws Exception {
        ParseObject o = new ParseObject("Score");
        o.put("points", 5);
        SylarixParse.saveObject(o, 1);
        awaitEngine(op(0, 1, 1));
        o.put("points", 9);
        // The local change to 9 is discarded: fetching reads back the saved 5.
        SylarixParse.fetchObjectBlocking(o, 2);
        assertEquals(5, o.get("points"));
        o.put("points", 7);
        SylarixParse.saveObjectBlocking(o, 3);
        o.put("points", 8);
        // Refresh overwrites the unsaved 8 with the 7 saved just before it.
        SylarixParse.refreshObject(o, 4);
        // Async and blocking results are awaited together, listed in call order with their types
        // 0, 1 and 2.
        awaitEngine(op(0, 0, 2), op(0, 1, 3), op(0, 2, 4));
        assertEquals(7, o.get("points"));
        SylarixParse.refreshObjectBlocking(o, 5);
        SylarixParse.deleteObjectBlocking(o, 6);
        awaitEngine(op(0, 2, 5), op(0, 3, 6));

        // The object is gone from the backend: every operation on it reports OBJECT_NOT_FOUND.
        SylarixParse.fetchObject(o, 7);
        SylarixParse.deleteObject(o, 8);
        // Saving the deleted object does not bring it back; it fails with 101 like the other
        // operations.
        SylarixParse.saveObjectBlocking(o, 9);
        SylarixParse.refreshObjectBlocking(o, 10);
        SylarixParse.fetchObjectBlocking(o, 11);
        awaitEngine(op(101, 0, 7), op(101, 3, 8), op(101, 1, 9), op(101, 2, 10), op(101, 0, 11));
    }

    @Test
    public void listsAreSavedFetchedAndDeletedWithOneResult() throws Exception {
        ParseObject a = new ParseObject("Item");
        // Two new objects; a is kept so it can be deleted on its own later.
        List<ParseObject> both = Arrays.asList(a, new ParseObject("Item"));
        SylarixParse.saveAll(both, 11);
        awaitEngine(op(0, 1, 11));
        SylarixParse.fetchAll(both, 12);
        awaitEngine(op(0, 0, 12));
        SylarixParse.deleteAllBlocking(Collections.singletonList(a), 13);
        awaitEngine(op(0, 3, 13));

        // One deleted object fails the whole list.
        SylarixParse.fetchAllBlocking(both, 14);
        SylarixParse.saveAllBlocking(both, 15);
        SylarixParse.deleteAll(both, 16);
        // The list delete reports failure as well, with type 3 and callback 16.
        awaitEngine(op(101, 0, 14), op(101, 1, 15), op(101, 3, 16));
    }

    @Test
    public void queriesFindAndCountTheSavedObjectsOfTheirClass() throws Exception {
        // The Other object checks that queries filter by class; only the two Level objects should
        // be found and counted.
        new ParseObject("Other").save();
        new ParseObject("Level").save();
        new ParseObject("Level").save();
        SylarixParse.findObjectsBlocking(new ParseQuery<ParseObject>("Level"), 21);
        SylarixParse.findObjects(new ParseQuery<ParseObject>("Level"), 22);
        SylarixParse.countObjects(new ParseQuery<ParseObject>("Level"), 23);
        SylarixParse.countObjectsBlocking(new ParseQuery<ParseObject>("Level"), 24);
        // Count callbacks carry the count, 2, in the place where find callbacks carry the object
        // list.
        awaitEngine("nativeOnCountCompleted(0, 2, 23)", "nativeOnCountCompleted(0, 2, 24)");
        List<String> finds = calls("nativeOnFind");
        for (String find : finds) {
            // Each find result lists exactly two objects by their default toString, under callback
            // id 21 or 22.
            assertTrue(find, find.matches(
                    "nativeOnFindCompleted\\(0, \\[com\\.parse\\.ParseObject@\\w+, com\\.parse\\.ParseObject@\\w+\\], 2[12]\\)"));
        }
        // One find callback for each call, for the blocking call and the async call alike.
        assertEquals(2, finds.size());

        // A class name the backend refuses: no objects, and a blocking count of -1.
        SylarixParse.findObjectsBlocking(new ParseQuery<ParseObject>("no such"), 25);
        SylarixParse.countObjectsBlocking(new ParseQuery<ParseObject>("no such"), 26);
        // Find reports null rather than an empty list, together with the backend's error code.
        awaitEngine("nativeOnFindCompleted(103, null, 25)", "nativeOnCountCompleted(103, -1, 26)");
    }

    @Test
    public void sentPushReachesTheRegisteredDeviceAndPushWithoutDataFails() throws Exception {
        // Registers this device for pushes with StoreActivity as the tap target, so the pushes
        // sent below come back to it.
        SylarixParse.initPush(StoreActivity.class);
        ParsePush push = new ParsePush();
        push.setData(new JSONObject().put("message", "New level").put("sound", 1).put("payload", "level"));
        SylarixParse.sendPush(push, 31);
        SylarixParse.sendPushBlocking(new ParsePush(), 32);
        // The received push reaches the engine with its payload, level, as a separate argument.
        // The push with no data fails with the backend's error code on callback 32.
        awaitEngine("nativeOnSendPushCompleted(0, 31)", "nativeOnNotificationReceived(1, 0, level, {\"message\":\"New level\"",
                "nativeOnSendPushCompleted(115, 32)");
    }

    @Test
    public void undefinedCloudFunctionFailsOnTheThreadAsked() throws Exception {
        // While the GL thread is held, only results that bypass it can arrive.
        CountDownLatch gl = holdGlThread();
        try {
            // With false, the result arrives even though the GL thread is blocked.
            SylarixParse.callFunctionInBackground("grantBonus", Collections.emptyMap(), 41, false);
            awaitEngine("nativeOnCallFunctionCompleted(141, null, 41)");
            // With true, the result is queued for the GL thread, so it is still missing 200 ms
            // later and arrives only after the latch is released.
            SylarixParse.callFunctionInBackground("grantBonus", Collections.emptyMap(), 42, true);
            Thread.sleep(200);
            assertEquals(Collections.emptyList(), calls("nativeOnCallFunctionCompleted(141, null, 42)"));
        } finally {
            gl.countDown();
        }
        awaitEngine("nativeOnCallFunctionCompleted(141, null, 42)");
    }

    @Test
    public void whileTheGameIsPausedObjectResultsSkipTheGlThread() throws Exception {
        // The SylarixActivity from setUp is replaced by the store's game activity.
        game.destroy();
        game = Robolectric.buildActivity(StoreActivity.class).setup();
        ParseObject o = new ParseObject("Save");
        // While paused, the save result reaches the engine even though the GL thread is held.
        game.pause();
        CountDownLatch gl = holdGlThread();
        try {
            SylarixParse.saveObject(o, 51);
            awaitEngine("nativeOnObjectOperationCompleted(0, 1, 51)");
        } finally {
            gl.countDown();
        }

        // After resume, the same kind of save waits for the GL thread and arrives only once it is
        // released.
        game.resume();
        gl = holdGlThread();
        try {
            SylarixParse.saveObject(o, 52);
            Thread.sleep(200);
            assertEquals(Collections.emptyList(), calls("nativeOnObjectOperationCompleted(0, 1, 52)"));
        } finally {
            gl.countDown();
        }
        awaitEngine("nativeOnObjectOperationCompleted(0, 1, 52)");
    }
}
