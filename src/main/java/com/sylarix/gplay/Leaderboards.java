/*
 * Shows Play Games leaderboard screens and submits scores, acting only while a client is set and
 * connected and doing the work on the UI thread. initialize and setClient must come first; after
 * clear every call does nothing.
 */
package com.sylarix.gplay;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class Leaderboards {
    private static final String TAG = "SylarixEngine (GPlay)";
    private Activity mActivity = null;

    // The helper object for connecting to Google.
    private GoogleApiClient googleClient = null;

    public void initialize(Activity activity_) {
        mActivity = activity_;
    }

    public void setClient(GoogleApiClient googleClient_) {
        googleClient = googleClient_;
    }

    /**
     * An empty id opens the list of all leaderboards, any other id that single board; 9003 is the
     * request code handed back to the Activity's onActivityResult.
     */
    public void showLeaderboard(final String leaderboard) {
        if (googleClient != null && googleClient.isConnected()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Exceptions from building or starting the intent are logged and not rethrown.
                    try {
                        if (leaderboard.isEmpty()) {
                            mActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(googleClient), 9003);
                        } else {
                            mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(googleClient, leaderboard), 9003);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Leaderboards.showLeaderboard " + e.toString());
                    }
                }
            });
        }
    }

    /**
     * The connection is checked before posting and again on the UI thread, since clear may run in
     * between. The submission gets no result callback, so failures of the submission itself are
     * not reported.
     */
    public void setLeaderboardScore(final String leaderboardId, final long score) {
        if (googleClient != null && googleClient.isConnected()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (googleClient != null && googleClient.isConnected())
                            Games.Leaderboards.submitScore(googleClient, leaderboardId, score);
                    } catch (Exception e) {
                        Log.e(TAG, "Leaderboards.setLeaderboardScore " + e.toString());
                    }
                }
            });
        }
    }

    public void clear() {
        googleClient = null;
    }

}
