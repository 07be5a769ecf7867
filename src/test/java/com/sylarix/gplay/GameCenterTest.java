/*
 * Robolectric tests of SylarixGameCenter and GoogleGameCenter against the PlayServices object for
 * the store activity. The tests both set and inspect its public state: signedIn, steps, unlocked,
 * scores, dismissed and data. Building StoreActivity in setUp starts a first sign-in attempt that
 * ends in nativeSignInCompleted, so every later sign-in is the second or a later such call.
 * Screens the game opens are taken from the shadow activity in the order they were started. They
 * are answered with receiveResult, which drives the game's onActivityResult. Picture URLs are
 * built from the gms.imageHost system property, which tearDown clears.
 */
package com.sylarix.gplay;

import static com.sylarix.EngineLog.awaitEngine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.PlayServices;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.sun.net.httpserver.HttpServer;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixGameCenter;
import com.sylarix.skycharms_gplay.GoogleGameCenter;
import com.sylarix.skycharms_gplay.StoreActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {

    private StoreActivity store;
    private ShadowActivity shadowStore;
    private PlayServices services;
    private HttpServer pictureHost;

    @Before
    public void setUp() {
        Sylarix.loadNativeLibrary(null);
        ShadowLog.clear();
        // Granted before the activity is built, so the permissions already hold when its start
        // runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        shadowStore = shadowOf(store);
        // The services tied to this activity; setting signedIn on it plays the part of the user's
        // choice in the sign-in screen.
        services = PlayServices.of(store);
    }

    @After
    public void tearDown() {
        // Stops the picture server at once and clears its host, so no later test builds URLs to a
        // closed port.
        if (pictureHost != null) pictureHost.stop(0);
        System.clearProperty("gms.imageHost");
    }

    /** The next screen the game started for a result, checked against action and request code. */
    private Intent nextScreen(String action, int requestCode) {
        // Takes the oldest unread entry among activities started for a result, so consecutive
        // calls check screens in the order they were opened. It returns null when none was
        // started.
        ShadowActivity.IntentForResult started = shadowStore.getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** showAuth opens the sign-in screen; the host plays it, choosing the account when ok. */
    private Intent signInScreen(boolean ok, int resultCode) {
        SylarixGameCenter.showAuth();
        shadowOf(Looper.getMainLooper()).idle();
        // Each screen has its own request code in these tests: 9001 for sign-in, 9003 for
        // leaderboards, 9004 for achievements and 9006 for sending a request.
        Intent screen = nextScreen(PlayServices.ACTION_SIGN_IN, 9001);
        // Set before the result is delivered, so that this state already holds when the game
        // handles the result.
        if (ok) services.signedIn = true;
        shadowStore.receiveResult(screen, resultCode, new Intent());
        // Runs queued main-thread work, so the effects of the result happen before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private void signIn() throws InterruptedException {
        // Waits for the start's failed attempt first, so that the screen result below produces
        // call 2.
        awaitEngine("nativeSignInCompleted(", 1);
        signInScreen(true, Activity.RESULT_OK);
        awaitEngine("nativeSignInCompleted(", 2);
        // The achievements load after sign-in must finish before any progress is set, because the
        // achievement types come from it.
        awaitEngine("nativeAchievementsLoaded(", 1);
    }

    @Test
    public void showAuth_signsInThroughSignInScreen() throws Exception {
        // The start's connection needs the user, and no automatic attempt opens the screen.
        awaitEngine("nativeSignInCompleted(", 1);
        // The failed start opens no screen by itself; only showAuth does.
        assertNull(shadowStore.getNextStartedActivityForResult());
        assertFalse(SylarixGameCenter.isAuthenticated());
        assertEquals(1, SylarixGameCenter.getErrorCode());
        // isSupported stays true after this failure, unlike after the failed sign-in screen in the
        // next test.
        assertTrue(SylarixGameCenter.isSupported());

        Intent screen = signInScreen(true, Activity.RESULT_OK);
        assertEquals("player@example.com", screen.getStringExtra("authAccount"));
        awaitEngine("nativeSignInCompleted(", 2);
        assertTrue(SylarixGameCenter.isAuthenticated());
        assertEquals(0, SylarixGameCenter.getErrorCode());
        awaitEngine("nativeAchievementsLoaded(", 1);
    }

    @Test
    public void signInScreen_cancelledOrFailed() throws Exception {
        awaitEngine("nativeSignInCompleted(", 1);
        // A cancelled screen, with no account chosen, still ends in a completion call, which is
        // call 2.
        signInScreen(false, Activity.RESULT_CANCELED);
        awaitEngine("nativeSignInCompleted(", 2);
        assertFalse(SylarixGameCenter.isAuthenticated());
        assertTrue("a cancel is no error", SylarixGameCenter.isSupported());

        // RESULT_SIGN_IN_FAILED is kept as an error, so isSupported turns false until a later
        // successful sign-in clears it.
        signInScreen(false, GamesActivityResultCodes.RESULT_SIGN_IN_FAILED);
        awaitEngine("nativeSignInCompleted(", 3);
        assertFalse(SylarixGameCenter.isAuthenticated());
        assertFalse("the sign-in error is kept", SylarixGameCenter.isSupported());

        // Asking again clears the error and opens the screen again.
        signInScreen(true, Activity.RESULT_OK);
        awaitEngine("nativeSignInCompleted(", 4);
        assertTrue(SylarixGameCenter.isAuthenticated());
        assertTrue(SylarixGameCenter.isSupported());
    }

    @Test
    public void achievementsAndLeaderboards() throws Exception {
        // Progress set while signed out is dropped rather than queued: steps is still empty after
        // sign-in.
        SylarixGameCenter.setAchievementProgress("ach_collector", 0.5f);
        signIn();
        assertTrue("nothing is sent while signed out", services.steps.isEmpty());

        // Of the four calls here, only ach_first_charm is unlocked, even at 0 progress.
        // ach_sky_master gets no steps. ach_unknown, which is absent from the loaded achievements,
        // is neither stepped nor unlocked.
        SylarixGameCenter.setAchievementProgress("ach_collector", 0.256f);
        SylarixGameCenter.setAchievementProgress("ach_sky_master", 0f);
        SylarixGameCenter.setAchievementProgress("ach_first_charm", 0f);
        SylarixGameCenter.setAchievementProgress("ach_unknown", 1f);
        assertEquals(25, (int) services.steps.get("ach_collector"));
        assertFalse("zero progress sends no steps", services.steps.containsKey("ach_sky_master"));
        assertEquals(1, services.unlocked.size());
        assertTrue(services.unlocked.contains("ach_first_charm"));
        // Full progress on the stepped achievement unlocks it.
        SylarixGameCenter.setAchievementProgress("ach_collector", 1f);
        assertTrue(services.unlocked.contains("ach_collector"));
        // One added after the load has no type here, and is unlocked.
        services.data.getJSONArray("achievements").put(new JSONObject().put("id", "ach_new_charm").put("type", 0));
        SylarixGameCenter.setAchievementProgress("ach_new_charm", 1f);
        assertTrue(services.unlocked.contains("ach_new_charm"));

        SylarixGameCenter.showAchievements();
        nextScreen("com.google.android.gms.games.VIEW_ACHIEVEMENTS", 9004);
        SylarixGameCenter.showLeaderboard("lb_levels");
        Intent board = nextScreen("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", 9003);
        assertEquals("lb_levels", board.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        // An empty leaderboard id opens the list of all leaderboards, under the same request code.
        SylarixGameCenter.showLeaderboard("");
        nextScreen("com.google.android.gms.games.VIEW_LEADERBOARDS", 9003);

        SylarixGameCenter.setLeaderboardScore("lb_high_score", 1200);
        // The lower score does not replace the stored 1200.
        SylarixGameCenter.setLeaderboardScore("lb_high_score", 900);
        assertEquals(1200L, (long) services.scores.get("lb_high_score"));
    }

    @Test
    public void playerAndFriends_fromGooglePlus() throws Exception {
        // Only URLs are compared in this test, so the host is never contacted.
        System.setProperty("gms.imageHost", "http://127.0.0.1:1");
        // An empty string, not null, before sign-in.
        assertEquals("", SylarixGameCenter.getPlayerName());
        signIn();
        assertEquals("Alex Player", SylarixGameCenter.getPlayerName());
        assertEquals("100", SylarixGameCenter.getPlayerId());
        assertEquals("http://127.0.0.1:1/photo/100.png", SylarixGameCenter.getPlayerPicUrl());

        assertFalse(SylarixGameCenter.hasFriends());
        // Returns true when loading starts, and isLoadingFriends stays true until the engine has
        // been told through nativeLoadFriendsCompleted.
        assertTrue(SylarixGameCenter.loadFriends());
        assertTrue(SylarixGameCenter.isLoadingFriends());
        assertEquals("nativeLoadFriendsCompleted(true)", awaitEngine("nativeLoadFriendsCompleted(", 1));
        assertFalse(SylarixGameCenter.isLoadingFriends());
        // The player's own id, 100, is not among the friends.
        assertArrayEquals(new String[] {"101", "102"}, SylarixGameCenter.getFriendIds());
        SylarixGameCenter.Friend cid = SylarixGameCenter.getFriend("102");
        assertEquals("Cid Lake", cid.getNickname());
        assertEquals("http://127.0.0.1:1/photo/102.png", cid.getPicUrl());
        // An unknown id gives a Friend with an empty id, not null.
        assertEquals("", SylarixGameCenter.getFriend("999").getId());
    }

    @Test
    public void loadUserPic_downloadsPngIntoCaches() throws Exception {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, which is read back to build the image host
        // below.
        pictureHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A copy-on-write list, because the server's handler thread adds paths while the test
        // thread reads them.
        List<String> asked = new CopyOnWriteArrayList<>();
        pictureHost.createContext("/photo/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        pictureHost.start();
        System.setProperty("gms.imageHost", "http://127.0.0.1:" + pictureHost.getAddress().getPort());
        signIn();
        SylarixGameCenter.loadFriends();
        awaitEngine("nativeLoadFriendsCompleted(", 1);

        // Pictures are saved in the activity's cache directory, named by user id with .png.
        String cache = Sylarix.getCachesPath();
        SylarixGameCenter.loadUserPic("101");
        assertEquals("nativeUserPicLoaded(101, " + cache + "/101.png)", awaitEngine("nativeUserPicLoaded(", 1));
        SylarixGameCenter.loadUserPic("100"); // the player's own picture
        assertEquals("nativeUserPicLoaded(100, " + cache + "/100.png)", awaitEngine("nativeUserPicLoaded(", 2));
        // Bytes 1 to 3 of any PNG file read PNG, so this shows that a PNG image was saved.
        byte[] saved = Files.readAllBytes(new File(cache, "101.png").toPath());
        assertEquals("PNG", new String(saved, 1, 3, "US-ASCII"));
        // Each picture is fetched once, in the order it was asked for, from the /photo/ path.
        assertEquals(List.of("/photo/101.png", "/photo/100.png"), asked);
        // The saved files are closed by the time the engine hears of them.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().startsWith(new File(cache).getCanonicalPath()));
    }

    @Test
    public void inviteFriends_opensSendRequestScreen() throws Exception {
        GoogleGameCenter.inviteFriends();
        assertNull("nothing while signed out", shadowStore.getNextStartedActivityForResult());
        signIn();
        GoogleGameCenter.inviteFriends();
        Intent send = nextScreen("com.google.android.gms.games.SEND_REQUEST", 9006);
        assertEquals(2, send.getIntExtra("type", 0));
        assertTrue(send.getStringExtra("description").contains("Sky Charms"));
    }

    @Test
    public void incomingRequests_areDismissed() throws Exception {
        signIn();
        // One came with the connection hint, the other with the load after sign-in.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(services.dismissed.contains("req_gift_1"));
        assertTrue(services.dismissed.contains("req_wish_1"));

        // A request that arrives while signed in is dismissed too, once the main looper runs.
        services.receiveRequest("req_new", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(services.dismissed.contains("req_new"));
    }

    @Test
    public void reconnectRequired_fromGameScreen_signsOut() throws Exception {
        signIn();
        SylarixGameCenter.showAchievements();
        Intent screen = nextScreen("com.google.android.gms.games.VIEW_ACHIEVEMENTS", 9004);
        services.signedIn = false; // the user signed out in that screen
        // RESULT_RECONNECT_REQUIRED from a game screen signs the game out; a null result intent is
        // accepted.
        shadowStore.receiveResult(screen, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        // This is call 3, after the start's failure and the sign-in: the sign-out is reported to
        // the engine as a completion as well.
        awaitEngine("nativeSignInCompleted(", 3);
        assertFalse(SylarixGameCenter.isAuthenticated());
        assertEquals(1, SylarixGameCenter.getErrorCode());
        assertEquals("", SylarixGameCenter.getPlayerId());

        // Another result code from the same screen changes nothing.
        signInScreen(true, Activity.RESULT_OK);
        awaitEngine("nativeSignInCompleted(", 4);
        SylarixGameCenter.showLeaderboard("");
        shadowStore.receiveResult(nextScreen("com.google.android.gms.games.VIEW_LEADERBOARDS", 9003), Activity.RESULT_CANCELED, null);
        assertTrue(SylarixGameCenter.isAuthenticated());
    }

    @Test
    public void signOut_clearsStateAndNeedsSignInAgain() throws Exception {
        signIn();
        SylarixGameCenter.loadFriends();
        awaitEngine("nativeLoadFriendsCompleted(", 1);
        // Sign-out takes effect at once: the checks below run without waiting for the engine.
        SylarixGameCenter.signOut();
        assertFalse(SylarixGameCenter.isAuthenticated());
        assertFalse(SylarixGameCenter.hasFriends());
        assertFalse(services.signedIn);
        // While the user is signed out, the score does not reach the services.
        SylarixGameCenter.setLeaderboardScore("lb_levels", 5);
        assertTrue(services.scores.isEmpty());

        // The next start connects without the user, so it fails; showAuth needs the screen again.
        Robolectric.buildActivity(StoreActivity.class).setup();
        // Runs the new activity's start, whose connection without the user fails, as it did after
        // the first start.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SylarixGameCenter.isAuthenticated());
        SylarixGameCenter.showAuth();
        // Sylarix.getActivity now returns the newest StoreActivity, because
        // SylarixActivity.onCreate stores each new one. The screen is therefore looked for there,
        // not on store.
        assertTrue(shadowOf(Sylarix.getActivity()).getNextStartedActivityForResult().intent.getAction()
                .equals(PlayServices.ACTION_SIGN_IN));
    }
}
