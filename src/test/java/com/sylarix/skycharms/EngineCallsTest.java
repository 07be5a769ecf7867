package com.sylarix.skycharms;

import static com.sylarix.skycharms.GameScreenTest.awaitEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * What the engine calls outside the game screen: preferences, HTTP, reachability, utilities.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {

    @Before
    public void loadEngine() {
        Sylarix.loadNativeLibrary(null);
        GlobalVars.setAlternativeExternalContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void preferencesAreStagedUntilSync() {
        GlobalVars.setString("language", "fr");
        GlobalVars.setInt("level", 7);
        GlobalVars.setInt64("coins", 1L << 40);
        assertFalse(GlobalVars.nameIsDefined("language"));
        GlobalVars.sync();
        assertEquals("fr", GlobalVars.getString("language", "en"));
        assertEquals(7, GlobalVars.getInt("level", 0));
        assertEquals(1L << 40, GlobalVars.getInt64("coins", 0));
        GlobalVars.remove("level");
        GlobalVars.sync();
        assertFalse(GlobalVars.nameIsDefined("level"));
        GlobalVars.clear();
        assertTrue(GlobalVars.nameIsDefined("language"));
        GlobalVars.sync();
        assertFalse(GlobalVars.nameIsDefined("language"));
    }

    @Test
    public void httpAnswersReachTheEngineWithTheirCallbackIds() throws Exception {
        final String[] seen = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", ex -> {
            seen[0] = ex.getRequestHeaders().getFirst("X-Game");
            seen[1] = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            answer(ex, 200, "{\"coins\":5}");
        });
        server.createContext("/missing", ex -> answer(ex, 404, "no such page"));
        server.createContext("/slow", ex -> {
            try { Thread.sleep(1500); } catch (InterruptedException e) { }
            answer(ex, 200, "{}");
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HTTPRequests.InitRequest(base + "/ok", "POST", 1, "q=1", 2000);
            HTTPRequests.AddHeader("X-Game", "sky");
            HTTPRequests.Run();
            awaitEngine("nativeOnResponce(" + base + "/ok, 200, 0, {\"coins\":5}\r, 1)");
            assertEquals("sky", seen[0]);
            assertEquals("q=1", seen[1]);
            HTTPRequests.InitRequest(base + "/missing", "POST", 2, "", 2000);
            HTTPRequests.Run();
            awaitEngine("nativeOnResponce(" + base + "/missing, 404, 0, , 2)");
            HTTPRequests.InitRequest(base + "/slow", "POST", 3, "", 300);
            HTTPRequests.Run();
            awaitEngine("nativeOnResponce(" + base + "/slow, -1, 408, ");
        } finally {
            server.stop(0);
        }
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HTTPRequests.InitRequest("http://127.0.0.1:" + closedPort + "/", "POST", 4, "", 2000);
        HTTPRequests.Run();
        awaitEngine("nativeOnResponce(http://127.0.0.1:" + closedPort + "/, -1, -1, ");
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void reachabilityReportsNoHostWhileOffline() throws Exception {
        Reachability.initialize();
        awaitEngine("reportHostReached(false)");
        Reachability.destroy();
    }

    @Test
    public void utilitiesAndTheUpdaterThread() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonUtils.md5("abc".getBytes()));
        assertEquals("", CommonUtils.md5(null));
        assertEquals(1797537600L, CommonUtils.convertTime("Thu, 17 Dec 2026 20:00:00 GMT"));
        assertEquals(0L, CommonUtils.convertTime("yesterday"));
        assertEquals("a+b%26c", CommonUtils.urlEncode("a b&c"));
        CommonUtils.runUpdaterThread();
        awaitEngine("updaterFunc()");
        CommonUtils.stopUpdaterThread();
    }

    @Test
    public void integrityNeedsTheEngineOfThisBuildTypeAndOfTheArchOfTheVersionCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals("appstore", BuildInfo.getBuildType(activity));
        assertEquals(222010508, BuildInfo.getVersionCode(activity));
        String arch = System.getProperty("os.arch").equals("aarch64") ? "arm64-v8a" : "x86_64";
        assertEquals(arch, BuildInfo.getTargetArchitecture());
        // Version codes 2xxxxxxxx need an armeabi-v7a engine.
        assertFalse(BuildInfo.integrityCheck(activity));
    }
}
