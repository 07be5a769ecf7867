// Stand-in (Play Games): the entry points of the games API.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class Games {
    public static final Api<GamesOptions> API = new Api<>();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Players Players = new Players();
    public static final com.google.android.gms.games.achievement.Achievements Achievements = new com.google.android.gms.games.achievement.Achievements();
    public static final com.google.android.gms.games.leaderboard.Leaderboards Leaderboards = new com.google.android.gms.games.leaderboard.Leaderboards();
    public static final com.google.android.gms.games.request.Requests Requests = new com.google.android.gms.games.request.Requests();

    /**
     * Unlike Play Games, which signs out asynchronously and may fail, this stub clears signedIn at
     * once and always reports STATUS_OK.
     */
    public static PendingResult<Status> signOut(GoogleApiClient client) {
        client.services().signedIn = false;
        return new PendingResult<>(new Status(GamesStatusCodes.STATUS_OK));
    }

    public static final class GamesOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }
}
