// Stand-in (Play Games): leaderboards from gms_play.json; the best score of each kept by the stand-in.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.PlayServices;
import com.google.android.gms.common.api.GoogleApiClient;

public class Leaderboards {
    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        client.services();
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        client.services();
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        PlayServices ps = client.services();
        // Always keeps the larger score, whereas Play services leaderboards may rank smaller
        // scores as better.
        if (ps.find("leaderboards", leaderboardId) != null) ps.scores.merge(leaderboardId, score, Math::max);
    }
}
