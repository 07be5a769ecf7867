// Stand-in (Play Games): incoming game requests held by the stand-in, dismissal, and the
// send-request screen.
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.PlayServices;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.List;

public class Requests {
    public interface LoadRequestsResult extends Result {
        GameRequestBuffer getRequests(int type);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<GameRequest> getGameRequestsFromBundle(Bundle bundle) {
        Object list = bundle == null ? null : bundle.getSerializable(GameRequest.EXTRA_REQUESTS);
        return list == null ? new ArrayList<GameRequest>() : (ArrayList<GameRequest>) list;
    }

    public void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener) {
        client.services().listeners.put(client, listener);
    }

    public Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int requestLifetimeDays, Bitmap icon, String description) {
        client.services();
        return new Intent("com.google.android.gms.games.SEND_REQUEST").putExtra("type", type).putExtra("data", data)
                .putExtra("lifetime", requestLifetimeDays).putExtra("icon", icon).putExtra("description", description);
    }

    public PendingResult<Status> dismissRequest(GoogleApiClient client, String requestId) {
        client.services().dismissed.add(requestId);
        return new PendingResult<>(new Status(GamesStatusCodes.STATUS_OK));
    }

    /** Inbound requests (direction 0) of the types in the mask that are not dismissed yet. */
    public PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int requestDirection, int types, int sortOrder) {
        // sortOrder is ignored in this stub, so the requests keep the order they are held in,
        // unlike Play Games, which sorts them by the given order.
        PlayServices ps = client.services();
        final List<GameRequest> found = new ArrayList<>();
        for (GameRequest r : ps.incoming)
            if (requestDirection == 0 && (r.getType() & types) != 0 && !ps.dismissed.contains(r.getRequestId())) found.add(r);
        return new PendingResult<LoadRequestsResult>(new LoadRequestsResult() {
            public GameRequestBuffer getRequests(int type) {
                List<GameRequest> of = new ArrayList<>();
                for (GameRequest r : found) if (r.getType() == type) of.add(r);
                return new GameRequestBuffer(of);
            }

            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }
        });
    }
}
