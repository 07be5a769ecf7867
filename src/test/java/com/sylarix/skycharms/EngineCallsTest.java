/*
 * Exercises engine-facing services that need no game screen: GlobalVars preferences, the
 * HTTPRequests queue, CommonUtils helpers, image conversion and BuildInfo. Before each test,
 * loadEngine loads the native library and points GlobalVars at the application as its alternative
 * context, so preference calls work without an activity. Engine callbacks are checked through
 * awaitEngine and calls. HTTP is served by a JDK HttpServer on a free loopback port. Images are
 * built in memory as PNGs with Robolectric's native graphics, so the decoded size and file
 * signature of each saved file can be checked.
 */
package com.sylarix.skycharms;

import static com.sylarix.EngineLog.awaitEngine;
import static com.sylarix.EngineLog.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sylarix.lib.GlobalVars;
import com.sylarix.lib.Sylarix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

/**
 * What the engine calls outside the game screen: preferences, HTTP, utilities, build info.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineCallsTest {

    @Before
    public void loadEngine() {
        Sylarix.loadNativeLibrary(null);
        GlobalVars.setAlternativeExternalContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void preferencesAreStagedUntilSync() {
        // Setters only stage values, so nothing is visible through nameIsDefined until sync.
        GlobalVars.setString("language", "fr");
        GlobalVars.setInt("level", 7);
        // 1L << 40 is beyond int range, so reading it back checks that the 64-bit path keeps every
        // bit.
        GlobalVars.setInt64("coins", 1L << 40);
        GlobalVars.setBool("music", true);
        GlobalVars.setFloat("volume", 0.5f);
        assertFalse(GlobalVars.nameIsDefined("language"));
        GlobalVars.sync();
        assertEquals("fr", GlobalVars.getString("language", "en"));
        assertEquals(7, GlobalVars.getInt("level", 0));
        assertEquals(1L << 40, GlobalVars.getInt64("coins", 0));
        assertTrue(GlobalVars.getBool("music", false));
        assertEquals(0.5f, GlobalVars.getFloat("volume", 0f), 0f);
        // With no game activity they are the alternative context's, and the game's own are missing.
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("language", null));
        assertEquals("en", CommonUtils.getString("language", "en"));
        // remove is staged too and takes effect only at sync.
        GlobalVars.remove("level");
        GlobalVars.sync();
        assertFalse(GlobalVars.nameIsDefined("level"));
        // clear also waits for sync, so language is still defined until the next sync.
        GlobalVars.clear();
        assertTrue(GlobalVars.nameIsDefined("language"));
        GlobalVars.sync();
        assertFalse(GlobalVars.nameIsDefined("language"));
    }

    @Test
    public void httpAnswersReachTheEngineWithTheirCallbackIds() throws Exception {
        final String[] seen = new String[3];
        // Port 0 lets the system pick a free port. seen records what each handler received, so the
        // test thread can check it afterwards.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", ex -> {
            seen[0] = ex.getRequestHeaders().getFirst("X-Game");
            seen[1] = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            answer(ex, 200, "{\"coins\":5,\n\"gems\":2}");
        });
        server.createContext("/missing", ex -> {
            seen[2] = ex.getRequestMethod() + new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            answer(ex, 404, "no such page");
        });
        server.createContext("/slow", ex -> {
            // Sleeps longer than the 300 ms timeout that the /slow request is given.
            try { Thread.sleep(1500); } catch (InterruptedException e) { }
            answer(ex, 200, "{}");
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The body mixes Latin and Cyrillic characters to check that it arrives intact as
            // UTF-8.
            HTTPRequests.InitRequest(base + "/ok", "POST", 1, "q=Zo\u00eb \u043c\u0438\u0440", 2000);
            // The header lands on /ok, the request initialised most recently.
            HTTPRequests.AddHeader("X-Game", "sky");
            HTTPRequests.InitRequest(base + "/missing", "GET", 2, "", 2000);
            // The first Run answers only /ok, and /missing stays queued until the second Run.
            HTTPRequests.Run();
            // Each body line comes back ending in \r: the two-line body {"coins":5,\n"gems":2}
            // arrives as {"coins":5,\r"gems":2}\r. The third argument is 0 on success.
            awaitEngine("nativeOnResponce(" + base + "/ok, 200, 0, {\"coins\":5,\r\"gems\":2}\r, 1)");
            assertEquals("sky", seen[0]);
            assertEquals("q=Zo\u00eb \u043c\u0438\u0440", seen[1]);
            assertEquals(Collections.emptyList(), calls("nativeOnResponce(" + base + "/missing"));
            HTTPRequests.Run();
            // A 404 reaches the engine with its status and an empty body instead of the page text.
            awaitEngine("nativeOnResponce(" + base + "/missing, 404, 0, , 2)");
            assertEquals("GET", seen[2]);
            HTTPRequests.InitRequest(base + "/slow", "POST", 3, "", 300);
            HTTPRequests.Run();
            // On timeout the status is -1 and the third argument is 408.
            awaitEngine("nativeOnResponce(" + base + "/slow, -1, 408, ");
        } finally {
            server.stop(0);
        }
        int closedPort;
        // A server socket that is opened and then closed leaves a port nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HTTPRequests.InitRequest("http://127.0.0.1:" + closedPort + "/", "POST", 4, "", 2000);
        HTTPRequests.Run();
        // A refused connection gives -1 for both status and error.
        awaitEngine("nativeOnResponce(http://127.0.0.1:" + closedPort + "/, -1, -1, ");
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        // The content length is the UTF-8 byte count, not the character count.
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void utilitiesAndTheUpdaterThread() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonUtils.md5("abc".getBytes()));
        // null input gives an empty string instead of throwing.
        assertEquals("", CommonUtils.md5(null));
        assertEquals(1797537600L, CommonUtils.convertTime("Thu, 17 Dec 2026 20:00:00 GMT"));
        // Text that does not parse as a date gives 0.
        assertEquals(0L, CommonUtils.convertTime("yesterday"));
        // Spaces become + and & is percent-encoded, as in form encoding.
        assertEquals("a+b%26c", CommonUtils.urlEncode("a b&c"));
        ShadowBuild.setModel("Pixel 7");
        ShadowBuild.setVersionRelease("14");
        assertEquals("Pixel 7, Android 14", CommonUtils.getDeviceNameForParse());
        assertEquals(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), CommonUtils.getFormattedDate());
        // Boot time in seconds is the wall-clock time now minus the uptime; the 1-second tolerance
        // covers the two clock reads falling on either side of a second.
        assertEquals((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000, CommonUtils.getBootTime(), 1);
        // The updater thread calls the engine's updaterFunc, and it is stopped so it does not
        // outlive the test.
        CommonUtils.runUpdaterThread();
        awaitEngine("updaterFunc()");
        CommonUtils.stopUpdaterThread();
    }

    @Test
    public void imagesAreScaledToTheirLimitAndSavedInTheFormatOfTheirExtension() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File small = new File(dir, "friend.png");
        // 300x150 without hd is scaled to 64x32, keeping its 2:1 ratio.
        assertTrue(CommonUtils.convertImgAndSave(png(300, 150), small.getPath(), false));
        assertImage(small, 64, 32, (byte) 0x89, (byte) 'P');
        // An upper-case .JPG extension still selects JPEG.
        File hd = new File(dir, "friend.JPG");
        // With hd the limit doubles, giving 128x64.
        assertTrue(CommonUtils.convertImgAndSave(png(300, 150), hd.getPath(), true));
        assertImage(hd, 128, 64, (byte) 0xFF, (byte) 0xD8);
        File within = new File(dir, "icon.jpeg");
        // 40x20 is already within the limit and keeps its size.
        assertTrue(CommonUtils.convertImgAndSave(png(40, 20), within.getPath(), true));
        assertImage(within, 40, 20, (byte) 0xFF, (byte) 0xD8);
        // Data that does not decode as an image returns false.
        assertFalse(CommonUtils.convertImgAndSave(new ByteArrayInputStream("<html>".getBytes()), new File(dir, "bad.png").getPath(), true));
    }

    private static InputStream png(int width, int height) {
        // A red fill gives the bitmap content, and PNG keeps it lossless.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static void assertImage(File file, int width, int height, byte magic0, byte magic1) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(width, saved.getWidth());
        assertEquals(height, saved.getHeight());
        // 0x89 'P' begins the PNG signature and 0xFF 0xD8 is the JPEG start-of-image marker, so
        // the first two bytes show which format was actually written.
        assertEquals(magic0, bytes[0]);
        assertEquals(magic1, bytes[1]);
    }

    @Test
    public void integrityNeedsTheEngineOfThisBuildTypeAndOfTheArchOfTheVersionCode() {
        // A plain activity is enough here, because the build info is read through it.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals("appstore", BuildInfo.getBuildType(activity));
        assertEquals(222010508, BuildInfo.getVersionCode(activity));
        // The expected architecture follows the JVM that runs the test.
        String arch = System.getProperty("os.arch").equals("aarch64") ? "arm64-v8a" : "x86_64";
        assertEquals(arch, BuildInfo.getTargetArchitecture());
        // Version codes 2xxxxxxxx need an armeabi-v7a engine.
        assertFalse(BuildInfo.integrityCheck(activity));
    }
}
