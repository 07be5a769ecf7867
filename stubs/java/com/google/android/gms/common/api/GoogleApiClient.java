// Stand-in (Play services): connects on the main looper when the stand-in account is signed in,
// and fails with SIGN_IN_REQUIRED (resolved by the sign-in screen) when it is not.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.PlayServices;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient client;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
            client = new GoogleApiClient(context, callbacks, failed);
        }

        /**
         * The api and options are ignored, and build() accepts a client with no API, unlike Play
         * services, whose build() throws when no API was added.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        /**
         * The scope is ignored too.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failed;
    private volatile boolean connected, connecting;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
        this.context = context;
        this.callbacks = callbacks;
        this.failed = failed;
    }

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        PlayServices.post(() -> {
            if (!connecting) return;
            connecting = false;
            PlayServices ps = PlayServices.of(context);
            if (ps.signedIn) {
                connected = true;
                callbacks.onConnected(ps.connectionHint());
            } else {
                failed.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        new Intent(PlayServices.ACTION_SIGN_IN).putExtra("authAccount", ps.account().optString("email"))));
            }
        });
    }

    public void disconnect() {
        connected = connecting = false;
        PlayServices.of(context).listeners.remove(this);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** The services behind a connected client. */
    public PlayServices services() {
        if (!connected) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return PlayServices.of(context);
    }
}
