// Stand-in (Play Games): achievements from gms_play.json; steps and unlocks kept by the stand-in.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.PlayServices;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Achievements {
    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        client.services();
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    /** Steps only grow, up to the total, which unlocks the achievement. */
    public void setSteps(GoogleApiClient client, String id, int numSteps) {
        PlayServices ps = client.services();
        JSONObject a = ps.find("achievements", id);
        if (a == null || a.optInt("type") != Achievement.TYPE_INCREMENTAL) return;
        int total = a.optInt("totalSteps");
        int steps = Math.min(total, Math.max(numSteps, ps.steps.getOrDefault(id, 0)));
        ps.steps.put(id, steps);
        if (steps >= total) ps.unlocked.add(id);
    }

    public void unlock(GoogleApiClient client, String id) {
        PlayServices ps = client.services();
        if (ps.find("achievements", id) != null) ps.unlocked.add(id);
    }

    /**
     * forceReload is ignored, and the status is always STATUS_OK in this stub, unlike Play Games,
     * where forceReload skips cached data and loading can fail.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final List<Achievement> list = new ArrayList<>();
        for (JSONObject a : client.services().list("achievements"))
            list.add(new Achievement(a.optString("id"), a.optInt("type")));
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            public AchievementBuffer getAchievements() {
                return new AchievementBuffer(list);
            }

            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }
        });
    }
}
