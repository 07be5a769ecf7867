// Stand-in (Play Games): the signed-in player.
package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.common.PlayServices;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

public final class Players {
    public String getCurrentPlayerId(GoogleApiClient client) {
        return client.services().account().optString("playerId");
    }

    public Player getCurrentPlayer(GoogleApiClient client) {
        JSONObject a = client.services().account();
        String url = PlayServices.imageUrl(a);
        return new Player(a.optString("name"), url.isEmpty() ? null : Uri.parse(url));
    }
}
