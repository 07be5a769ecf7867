/*
 * Robolectric tests for the game's Facebook integration. Each test optionally saves an access
 * token in the SDK's shared-preferences cache, then builds the game activity and waits until
 * either the engine's native callbacks are recorded in EngineLog or the graph object records the
 * expected posts. setUp starts a new graph and clears the static Context fields of Session and
 * AppEventsLogger, so each test binds the SDK to its own application. tearDown closes any session,
 * clears the token cache and stops the graph. until idles the main looper between checks, so
 * callbacks the SDK posts to the main thread get to run; it fails after 20 s. Purchase validation
 * is checked against a local HTTP server.
 */
package com.sylarix.lib;

import static com.sylarix.EngineLog.calls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.AppEventsLogger;
import com.facebook.LoggingBehavior;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.sun.net.httpserver.HttpServer;
import com.sylarix.skycharms.GameActivity;
import com.sylarix.skycharms.TrackPurchaseFB;
import com.sylarix.stubs.GraphStandIn;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Started anew for each test; posted(path) returns the parameter maps posted to that path,
     * which the tests read back.
     */
    private GraphStandIn graph;
    /**
     * Set by start; used for the results of started activities and as the context for the event
     * logger.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        graph = GraphStandIn.start();
        // each test is a fresh process: the SDK keeps the first test's application context
        for (Class<?> c : new Class<?>[] {Session.class, AppEventsLogger.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == Context.class && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Session.setActiveSession(null);
    }

    @After
    public void tearDown() {
        // leave no session, token or stand-in behind for other tests
        if (Session.getActiveSession() != null) SylarixFacebook.onStop();
        Session.setActiveSession(null);
        // Clears the cached token, so a later start(null) opens no session.
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).clear();
        graph.stop();
    }

    /** The token that the sign-in issued earlier, put in the SDK's own token cache. */
    private static void signedIn(String token, String... permissions) {
        // Builds the bundle in the form the SDK's token cache saves and reads. The expiry is
        // 3600000 ms, one hour ahead, so the token is still valid when the activity opens it.
        Bundle b = new Bundle();
        TokenCachingStrategy.putToken(b, token);
        TokenCachingStrategy.putExpirationDate(b, new Date(System.currentTimeMillis() + 3600000L));
        TokenCachingStrategy.putLastRefreshDate(b, new Date());
        TokenCachingStrategy.putSource(b, AccessTokenSource.WEB_VIEW);
        TokenCachingStrategy.putPermissions(b, Arrays.asList(permissions));
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(b);
    }

    private void start(String token, String... permissions) {
        // With a null token nothing is saved, so the activity starts signed out, since tearDown
        // cleared the cache after the previous test.
        if (token != null) signedIn(token, permissions);
        // setup() takes the activity through create, start and resume, so anything those callbacks
        // start has begun before the test continues.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static void until(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Main-thread tasks queued by the SDK run only when the looper is idled, so each round
        // idles it and then waits 20 ms before checking again.
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static int engine(String call) {
        // Counts the recorded engine calls that EngineLog.calls returns for the method name
        // followed by an opening parenthesis.
        return calls(call + "(").size();
    }

    private static void await(final String call) throws Exception {
        until(() -> engine(call) > 0);
    }

    private static String get(Object o, String method) throws Exception {
        // Looks up only methods declared on the object's own runtime class, not inherited ones; it
        // allows private methods and casts the result to String.
        java.lang.reflect.Method m = o.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return (String) m.invoke(o);
    }

    private String events() {
        // The app events posted to the app's activities path, as one string for contains checks.
        return graph.posted("000000000000000/activities").toString();
    }

    private void flushAndAwait(final String event) throws Exception {
        until(() -> {
            // Flushes again on every round, so events logged after an earlier flush are still
            // sent.
            AppEventsLogger.newLogger(activity).flush();
            return events().contains(event);
        });
    }

    @Test
    public void onCreateOpensCachedSessionAndFetchesUser() throws Exception {
        // The cached token opens a session during startup, so the user is fetched without any
        // login call.
        start("anna-token", "user_friends");
        await("nativeOnUserInfoAvailable");
        assertTrue(SylarixFacebook.loggedIn());
        assertFalse(SylarixFacebook.canPublish());
        assertEquals("100", SylarixFacebook.getUserId());
        assertEquals("Anna Berg", SylarixFacebook.getUsername());
        assertEquals("Anna", SylarixFacebook.getUserFirstname());
        assertEquals("https://graph.facebook.com/100/picture", SylarixFacebook.getUserPicUrl());
        // A session opened from the cache does not report a login completion to the engine.
        assertEquals(0, engine("nativeOnLoginCompleted"));
    }

    @Test
    public void loginWithPublishThenLogout() throws Exception {
        start(null);
        assertFalse(SylarixFacebook.loggedIn());
        // Saved after startup, so login() finds this token with publish_actions and opens a
        // session that can publish.
        signedIn("anna-token", "user_friends", "publish_actions");
        SylarixFacebook.login();
        await("nativeOnLoginForPublishCompleted");
        await("nativeOnUserInfoAvailable");
        assertEquals(1, engine("nativeOnLoginCompleted"));
        assertTrue(SylarixFacebook.canPublish());
        // a second login replaces the open session: answered as a login, not as a logout
        SylarixFacebook.login();
        // Waits for the second login to be answered with both a login completion and a fresh user
        // fetch.
        until(() -> engine("nativeOnLoginCompleted") == 2 && engine("nativeOnUserInfoAvailable") == 2);
        assertEquals(0, engine("nativeOnLogout"));
        SylarixFacebook.logout();
        await("nativeOnLogout");
        assertFalse(SylarixFacebook.loggedIn());
        // After logout the user id reads as an empty string, not null.
        assertEquals("", SylarixFacebook.getUserId());
    }

    @Test
    public void loginWithoutTokenShowsSignInAndItsResultReachesSession() throws Exception {
        start(null);
        SylarixFacebook.login();
        shadowOf(Looper.getMainLooper()).idle();
        // With no cached token, login starts the SDK's LoginActivity for a result.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        // A cancelled result fed back to the activity reaches the session, and the engine is told
        // the login failed.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        await("nativeOnLoginFailed");
        assertFalse(SylarixFacebook.loggedIn());
    }

    @Test
    public void friendsAndInvitableFriendsFollowPagesUntilLimit() throws Exception {
        start("anna-token", "user_friends");
        SylarixFacebook.requestFriends(3);
        await("nativeOnFriendsInfoAvailable");
        // pages of 2: the second page reaches the limit, the third is not asked for
        assertEquals(Arrays.asList("101", "102", "103", "104"), Arrays.asList(SylarixFacebook.friendIds()));
        // An id that is not a friend still yields an object, whose username is an empty string.
        assertEquals("Dan Frost", get(SylarixFacebook.friend("103"), "username"));
        assertEquals("Dan", get(SylarixFacebook.friend("103"), "firstName"));
        assertEquals("", get(SylarixFacebook.friend("999"), "username"));
        // A limit of 0 follows every page: five friends here, against four for a limit of 3.
        SylarixFacebook.requestFriends(0);
        until(() -> engine("nativeOnFriendsInfoAvailable") == 2);
        assertEquals(5, SylarixFacebook.friendIds().length);

        SylarixFacebook.requestInvitableFriends(0);
        await("nativeOnInvitableFriendsInfoAvailable");
        assertEquals(Arrays.asList("201", "202", "203"), Arrays.asList(SylarixFacebook.invitableFriendIds()));
        assertEquals("Hana Vale", get(SylarixFacebook.invitableFriend("202"), "username"));
        assertEquals("https://graph.facebook.com/202/picture", get(SylarixFacebook.invitableFriend("202"), "pictureUrl"));
    }

    @Test
    public void graphErrorsReportFailures() throws Exception {
        // The graph answers requests made with this token with errors, so each request below
        // reports its failure to the engine.
        start("expired-token", "user_friends");
        await("nativeOnUserInfoFailed");
        SylarixFacebook.requestFriends(0);
        await("nativeOnFriendsInfoFailed");
        SylarixFacebook.requestInvitableFriends(0);
        await("nativeOnInvitableFriendsInfoFailed");
        SylarixFacebook.requestLikesInfo();
        await("nativeOnLikesInfoFailed");
        SylarixFacebook.requestAppRequests();
        await("nativeOnGetAppRequestsInfoFailed");
        // The in-process flag for friends is cleared after the failure.
        assertFalse(SylarixFacebook.requestFriendsInProcess());
    }

    @Test
    public void likesTellWhetherTheGamePageIsLiked() throws Exception {
        start("anna-token", "user_friends", "user_likes");
        assertTrue(SylarixFacebook.canCheckLike());
        SylarixFacebook.requestLikesInfo();
        await("nativeOnLikesInfoAvailable");
        assertTrue(SylarixFacebook.isGameLiked());

        // Clears the active session so that the second start opens ben's cached token instead of
        // reusing anna's session.
        Session.setActiveSession(null);
        start("ben-token", "user_friends", "user_likes");
        SylarixFacebook.requestLikesInfo();
        until(() -> engine("nativeOnLikesInfoAvailable") == 2);
        assertFalse(SylarixFacebook.isGameLiked());
    }

    @Test
    public void postsReachTheGraph() throws Exception {
        // With publish_actions granted, both posts go straight to the graph under user id 100.
        start("anna-token", "user_friends", "publish_actions");
        await("nativeOnUserInfoAvailable");
        Bundle params = new Bundle();
        params.putString("message", "I collected 10 charms");
        SylarixFacebook.postOnWall(params);
        SylarixFacebook.postToOpenGraph("me/skycharms:collect", "https://example.com/charm", "charm");
        until(() -> graph.posted("100/feed").size() == 1 && graph.posted("100/skycharms:collect").size() == 1);
        assertEquals("I collected 10 charms", graph.posted("100/feed").get(0).get("message"));
        assertEquals("https://example.com/charm", graph.posted("100/skycharms:collect").get(0).get("charm"));
    }

    @Test
    public void postWithoutPublishPermissionAsksForItFirst() throws Exception {
        start("anna-token", "user_friends");
        await("nativeOnUserInfoAvailable");
        // Without publish permission, posting first starts LoginActivity to ask for it; cancelling
        // is reported as a cancelled publish login, and nothing is posted.
        SylarixFacebook.postOnWall(new Bundle());
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        await("nativeOnLoginForPublishCanceled");
        assertTrue(graph.posted("100/feed").isEmpty());
    }

    @Test
    public void appRequestsAreListedAndDeleted() throws Exception {
        start("anna-token", "user_friends");
        SylarixFacebook.requestAppRequests();
        await("nativeOnGetAppRequestsInfoAvailable");
        Object[] reqs = SylarixFacebook.getAppRequests();
        assertEquals(2, reqs.length);
        assertEquals("9001_100", get(reqs[0], "getRequestId"));
        assertEquals("101", get(reqs[0], "getSenderId"));
        assertEquals("Send me a life", get(reqs[0], "getMessage"));
        assertEquals("life", get(reqs[0], "getData"));
        // A request that has no data reports it as an empty string.
        assertEquals("", get(reqs[1], "getData"));

        // The deleted request leaves the local list first; a new fetch then returns only 9002_100.
        SylarixFacebook.deleteAppRequest("9001_100");
        until(() -> SylarixFacebook.getAppRequests().length == 1);
        SylarixFacebook.requestAppRequests();
        until(() -> engine("nativeOnGetAppRequestsInfoAvailable") == 2);
        assertEquals("9002_100", get(SylarixFacebook.getAppRequests()[0], "getRequestId"));
    }

    private static String dialogUrl() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof WebDialog && d.isShowing());
        // Breadth-first walk from the dialog's decor view: children are appended to the list being
        // iterated. It returns the last URL loaded by the first WebView found, or null if there is
        // none.
        List<View> views = new ArrayList<View>(Arrays.asList(d.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof WebView) return shadowOf((WebView) views.get(i)).getLastLoadedUrl();
            if (views.get(i) instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) views.add(((ViewGroup) views.get(i)).getChildAt(c));
        }
        return null;
    }

    @Test
    public void feedAndRequestDialogsAreShown() throws Exception {
        start("anna-token", "user_friends");
        Bundle params = new Bundle();
        params.putString("message", "Come play");
        SylarixFacebook.postWithDialog(params);
        // The dialog is created on the main thread, so the looper is idled before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogUrl(), dialogUrl().contains("/dialog/feed?"));
        SylarixFacebook.request(params);
        shadowOf(Looper.getMainLooper()).idle();
        // Request dialog parameters appear in the URL, so the message is visible as message=Come.
        assertTrue(dialogUrl(), dialogUrl().contains("/dialog/apprequests?") && dialogUrl().contains("message=Come"));
    }

    @Test
    public void appEventsReachTheLogger() throws Exception {
        start("anna-token", "user_friends");
        SylarixFacebook.logActivation();
        Bundle level = new Bundle();
        level.putString("level", "3");
        SylarixFacebook.logEvent("level_up", level);
        SylarixFacebook.logPurchase(1.99f, "USD");
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase is the last event logged, so waiting for it covers the earlier events in
        // the same flush.
        flushAndAwait("fb_mobile_purchase");
        String sent = events();
        assertTrue(sent, sent.contains("level_up") && sent.contains("fb_mobile_activate_app"));
        assertTrue(sent, sent.contains("1.99"));
        // Deactivated, the app is inactive: a second deactivation is logged as one.
        Settings.setIsDebugEnabled(true);
        Settings.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        SylarixFacebook.logDeactivation();
        SylarixFacebook.logDeactivation();
        until(() -> ShadowLog.getLogsForTag("FacebookSDK.com.facebook.AppEventsLogger").stream().anyMatch(i -> i.msg.equals("Suspend for inactive app")));
    }

    private HttpServer tracker(final int status, final List<String> bodies) throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back from getAddress().
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // Records each request body as UTF-8, then answers with the given status and no body
            // (length -1).
            bodies.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        s.start();
        return s;
    }

    @Test
    public void purchaseValidationFallsBackUnlessTrackerSays200() throws Exception {
        start("anna-token", "user_friends");
        // A copy-on-write list, because the server's handler thread adds bodies while the test
        // thread reads them.
        List<String> bodies = new java.util.concurrent.CopyOnWriteArrayList<String>();
        HttpServer ok = tracker(200, bodies);
        TrackPurchaseFB.logPurchaseWithValidation("http://127.0.0.1:" + ok.getAddress().getPort() + "/track", 4.99f, "USD", "receipt-1", "sig-1");
        until(() -> !bodies.isEmpty());
        // The body sent to the tracker is JSON containing the receipt and a bundle_version of
        // 1.5.0.
        assertTrue(bodies.get(0), bodies.get(0).contains("\"receipt\":\"receipt-1\"") && bodies.get(0).contains("\"bundle_version\":\"1.5.0\""));
        assertTrue(bodies.get(0), bodies.get(0).contains("\"application_tracking_enabled\":true"));
        // The pause gives a purchase event time to be logged; the flushed marker then shows that
        // events do get through, while 4.99 never does, because the tracker's 200 keeps the
        // purchase out of app events.
        Thread.sleep(300);
        SylarixFacebook.logEvent("marker", new Bundle());
        flushAndAwait("marker");
        assertFalse(events().contains("4.99"));

        // Same body list, so the 403 request is the second entry, and the purchase is then logged
        // to app events.
        HttpServer refused = tracker(403, bodies);
        TrackPurchaseFB.logPurchaseWithValidation("http://127.0.0.1:" + refused.getAddress().getPort() + "/track", 5.99f, "USD", "receipt-2", "sig-2");
        until(() -> bodies.size() == 2);
        flushAndAwait("5.99");
        refused.stop(0);

        // without a tracking version no request is made, and the purchase still reaches the SDK
        final Resources res = activity.getResources();
        // Every string resource reads as empty, so the tracking version is empty: no request is
        // made, the body count stays at 2, and the 2.99 purchase is still logged.
        GlobalConstants.setAlternativeExternalContext(new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) { return ""; }
                };
            }
        });
        try {
            TrackPurchaseFB.logPurchaseWithValidation("http://127.0.0.1:" + ok.getAddress().getPort() + "/track", 2.99f, "USD", "receipt-3", "sig-3");
            flushAndAwait("2.99");
            assertEquals(2, bodies.size());
        } finally {
            // Restores the default context and stops the tracker even if an assert failed.
            GlobalConstants.setAlternativeExternalContext(null);
            ok.stop(0);
        }
    }
}
