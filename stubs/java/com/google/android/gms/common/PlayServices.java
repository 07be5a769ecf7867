// Stand-in for Google Play services, which this machine lacks: one signed-in state per application,
// the games data (achievements with types, leaderboards, incoming requests) and the Google+ account
// and circle of people from /gms_play.json, and the steps, unlocks, scores and dismissed requests
// kept in memory. Picture paths are joined to the host named by the system property gms.imageHost.
// The sign-in screen is the host's part: it sets signedIn before it returns RESULT_OK.
package com.google.android.gms.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlayServices {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";
    private static PlayServices current;

    private final Context app;
    public final JSONObject data;
    public volatile boolean signedIn;
    public final String advertisingId = UUID.randomUUID().toString();
    public final Map<String, Integer> steps = new ConcurrentHashMap<>();
    public final Set<String> unlocked = ConcurrentHashMap.newKeySet();
    public final Map<String, Long> scores = new ConcurrentHashMap<>();
    public final Set<String> dismissed = ConcurrentHashMap.newKeySet();
    public final List<GameRequest> incoming = new CopyOnWriteArrayList<>();
    public final Map<GoogleApiClient, OnRequestReceivedListener> listeners = new ConcurrentHashMap<>();

    private PlayServices(Context app) throws Exception {
        this.app = app;
        try (InputStream in = PlayServices.class.getResourceAsStream("/gms_play.json")) {
            data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        for (JSONObject r : list("requests"))
            incoming.add(new GameRequest(r.getString("id"), r.getInt("type"), r.optBoolean("hint")));
    }

    public static synchronized PlayServices of(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (current == null || current.app != app) {
            try {
                current = new PlayServices(app);
            } catch (Exception e) {
                throw new IllegalStateException("gms_play.json: " + e);
            }
        }
        return current;
    }

    public List<JSONObject> list(String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    public JSONObject find(String key, String id) {
        for (JSONObject o : list(key)) if (o.optString("id").equals(id)) return o;
        return null;
    }

    public JSONObject account() {
        return data.optJSONObject("account");
    }

    public static String imageUrl(JSONObject o) {
        String path = o.optString("image");
        return path.isEmpty() ? "" : System.getProperty("gms.imageHost", "https://lh3.googleusercontent.com") + path;
    }

    /** Requests that came with the notification the app was opened from. */
    public Bundle connectionHint() {
        ArrayList<GameRequest> hinted = new ArrayList<>();
        for (GameRequest r : incoming)
            if (r.hint && !dismissed.contains(r.getRequestId())) hinted.add(r);
        Bundle b = new Bundle();
        b.putSerializable(GameRequest.EXTRA_REQUESTS, hinted);
        return b;
    }

    /** Another player's request reaches this device. */
    public void receiveRequest(String id, int type) {
        final GameRequest r = new GameRequest(id, type, false);
        incoming.add(r);
        for (final Map.Entry<GoogleApiClient, OnRequestReceivedListener> e : listeners.entrySet())
            if (e.getKey().isConnected()) post(() -> e.getValue().onRequestReceived(r));
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
