/*
 * Runs the Pushwoosh SDK unchanged against a local HTTP server, then checks its requests and its
 * log output from StoreActivity. setUp starts the server on a free port, records each request body
 * by API method name, and writes the server's URL into the SDK's preferences before any activity
 * exists. The tests start StoreActivity or send broadcasts, then poll the SDK's log tag until the
 * expected message appears or about five seconds pass. One test checks the tags sent and the
 * handling of a launch push. The other checks that messages and registration events are logged
 * only while the activity is resumed.
 */
package com.sylarix.skycharms_gplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Pushwoosh runs as served; a loopback server that its base-URL setting points at plays its server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The server's handler thread writes this map and the test thread reads it, hence the
     * concurrent map; a repeated call to the same method keeps only its latest body.
     */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json/1.3/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            // substring(10) removes "/json/1.3/", which is ten characters, so "/json/1.3/setTags"
            // is stored under "setTags".
            requests.put(exchange.getRequestURI().getPath().substring(10), body.toString());
            // Every method gets the same success reply, with status_code 200 and an empty skipped
            // list.
            byte[] answer = "{\"status_code\":200,\"status_message\":\"OK\",\"response\":{\"skipped\":[]}}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the URL is in place before the SDK first reads its
        // preferences when StoreActivity starts.
        app.getSharedPreferences("com.pushwoosh.pushnotifications", 0).edit()
                .putString("pw_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/json/1.3/").commit();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so the next test's setUp can bind a new free
        // port.
        server.stop(0);
    }

    /**
     * Only messages under the Pushwoosh tag that match exactly are counted.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Pushwoosh")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    /**
     * The loop polls at most 500 times, 10 ms apart, or about five seconds. When it runs on the
     * main looper's thread, it also runs tasks posted there, so callbacks handed over from the
     * SDK's background threads can log.
     */
    private static void awaitLog(String message) throws InterruptedException {
        for (int i = 0; i < 500 && !logged(message); i++) {
            Thread.sleep(10);
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("not logged: " + message, logged(message));
    }

    @Test
    public void startRegistersSendsTagsAndLogsTheLaunchPush() throws Exception {
        // The values set here are checked in the setTags body: ANDROID_ID as user_id, language as
        // game_language, and locale_country as location.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("language", "de").putString("locale_country", "AT").commit();
        // The PUSH_RECEIVE_EVENT extra stands for an app opened from a notification; after logging
        // it, the activity must have removed it from its intent.
        Intent launch = new Intent(app, StoreActivity.class).putExtra("PUSH_RECEIVE_EVENT", "{\"title\":\"Gift\"}");
        StoreActivity game = Robolectric.buildActivity(StoreActivity.class, launch).setup().get();

        awaitLog("Successfully updated tags");
        JSONObject tags = new JSONObject(requests.get("setTags")).getJSONObject("request").getJSONObject("tags");
        assertTrue(tags.toString(), tags.getString("user_id").equals("a1b2c3d4")
                && tags.getString("game_language").equals("de") && tags.getString("location").equals("AT"));
        awaitLog("push message is {\"title\":\"Gift\"}");
        assertFalse(game.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
    }

    @Test
    public void messagesAndRegistrationEventsAreLoggedWhileResumed() throws Exception {
        ActivityController<StoreActivity> game = Robolectric.buildActivity(StoreActivity.class).setup();
        // The action name is built from the package name, matching what the receivers registered
        // by the resumed activity listen for.
        Intent message = new Intent(app.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
                .putExtra("pw_data_json_string", "{\"title\":\"Bonus\"}");
        app.sendBroadcast(message);
        awaitLog("push message is {\"title\":\"Bonus\"}");
        app.sendBroadcast(new Intent(app.getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION")
                .putExtra("REGISTER_ERROR_EVENT", "no GCM"));
        awaitLog("register error");

        // Pausing must stop the message from being logged. The log is cleared so the earlier entry
        // does not count, and idle() delivers the broadcast before the check.
        game.pause();
        ShadowLog.clear();
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logged("push message is {\"title\":\"Bonus\"}"));
    }
}
