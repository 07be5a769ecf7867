/*
 * Manages one GoogleApiClient built in setup, so setup must run before onStart and the other
 * calls. The client connects in onStart and disconnects in onStop, except while the sign-in screen
 * is open. A failed connection is resolved by starting that screen with RC_RESOLVE, whose result
 * the activity must pass to onActivityResult; only then does the helper reconnect, stop or give
 * up. Automatic resolutions are counted against mMaxAutoSignInAttempts, while user-initiated ones
 * are not limited.
 */
package com.sylarix.gplay.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;

/**
 * Connects one GoogleApiClient for the requested clients (Play Games, Google+) while the activity
 * is started. A connection that needs the sign-in screen is resolved only when the user asked for
 * it (beginUserInitiatedSignIn) or while automatic attempts remain. Every outcome goes to the
 * GameHelperListener.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;

    // Request code of the sign-in screen.
    static final int RC_RESOLVE = 9001;

    public interface GameHelperListener {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    private Activity mActivity;
    private final int mRequestedClients;
    private Games.GamesOptions mGamesApiOptions = Games.GamesOptions.builder().build();
    private Plus.PlusOptions mPlusApiOptions = Plus.PlusOptions.builder().build();
    private GoogleApiClient mGoogleApiClient = null;
    private GameHelperListener mListener = null;

    /**
     * Counts resolutions started without a user request. Nothing here resets it, so once the
     * maximum is reached, later automatic failures only report failure.
     */
    private int mMaxAutoSignInAttempts = 3;
    private int mAutoSignInAttempts = 0;
    private boolean mUserInitiatedSignIn = false;
    // The sign-in screen is open; its result comes to onActivityResult.
    private boolean mExpectingResolution = false;
    // The last failed connection, kept until it is resolved.
    private ConnectionResult mConnectionResult = null;
    /**
     * Set only by giveUp, and cleared only when the user starts a sign-in again.
     */
    private boolean mSignInError = false;

    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
        mRequestedClients = clientsToUse;
    }

    /**
     * Takes effect only if called before setup, which reads the options when it builds the client.
     */
    public void setGamesApiOptions(Games.GamesOptions options) {
        mGamesApiOptions = options;
    }

    public void setPlusApiOptions(Plus.PlusOptions options) {
        mPlusApiOptions = options;
    }

    public void setMaxAutoSignInAttempts(int max) {
        mMaxAutoSignInAttempts = max;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
        // The helper is both the connection callback and the failure listener, so onConnected and
        // onConnectionFailed below receive this client's events.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
        // Each requested client bit adds its API and scope; e.g. CLIENT_GAMES | CLIENT_PLUS (3)
        // adds both.
        if ((mRequestedClients & CLIENT_GAMES) != 0)
            builder.addApi(Games.API, mGamesApiOptions).addScope(Games.SCOPE_GAMES);
        if ((mRequestedClients & CLIENT_PLUS) != 0)
            builder.addApi(Plus.API, mPlusApiOptions).addScope(Plus.SCOPE_PLUS_LOGIN);
        mGoogleApiClient = builder.build();
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public void onStart(Activity activity) {
        // The activity is replaced on each start, so the resolution screen is launched from the
        // current instance.
        mActivity = activity;
        // While the sign-in screen covers the activity, its result decides what happens next.
        if (!mExpectingResolution)
            mGoogleApiClient.connect();
    }

    public void onStop() {
        if (!mExpectingResolution)
            mGoogleApiClient.disconnect();
    }

    public void beginUserInitiatedSignIn() {
        // Already connected: report success at once without reconnecting.
        if (mGoogleApiClient.isConnected()) {
            notifyListener(true);
            return;
        }
        mSignInError = false;
        mUserInitiatedSignIn = true;
        // A failure kept from an earlier attempt is resolved directly. Otherwise connecting first
        // produces one through onConnectionFailed.
        if (mConnectionResult != null)
            resolveConnectionResult();
        else
            mGoogleApiClient.connect();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode != RC_RESOLVE)
            return;
        // Any result for RC_RESOLVE ends the resolution and drops the old failure; a new connect
        // produces a fresh one if needed.
        mExpectingResolution = false;
        mConnectionResult = null;
        // RESULT_RECONNECT_REQUIRED is handled like OK: both simply connect again.
        if (responseCode == Activity.RESULT_OK || responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            mGoogleApiClient.connect();
        } else if (responseCode == Activity.RESULT_CANCELED) {
            // The user backed out: no error, and no new attempt until the user asks again.
            mUserInitiatedSignIn = false;
            notifyListener(false);
        } else {
            giveUp();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mConnectionResult = null;
        mUserInitiatedSignIn = false;
        notifyListener(true);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once; the listener is not told about the suspension.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        mConnectionResult = result;
        // User-initiated sign-ins always try to resolve, automatic ones only while the count is
        // below the maximum. With the default 3, attempts 0, 1 and 2 resolve, and the fourth
        // automatic failure is reported without a screen.
        if (mUserInitiatedSignIn) {
            resolveConnectionResult();
        } else if (mAutoSignInAttempts < mMaxAutoSignInAttempts) {
            mAutoSignInAttempts++;
            resolveConnectionResult();
        } else {
            notifyListener(false);
        }
    }

    private void resolveConnectionResult() {
        // Only one sign-in screen at a time: a failure that arrives while one is open is stored
        // but not resolved again.
        if (mExpectingResolution)
            return;
        // A failure without a resolution cannot be fixed by the user, so it ends as an error.
        if (mConnectionResult.hasResolution()) {
            mExpectingResolution = true;
            mConnectionResult.startResolutionForResult(mActivity, RC_RESOLVE);
        } else {
            giveUp();
        }
    }

    // The sign-in failed with an error, which stays until the next user-initiated sign-in.
    private void giveUp() {
        mSignInError = true;
        mUserInitiatedSignIn = false;
        mConnectionResult = null;
        notifyListener(false);
    }

    public void signOut() {
        // Does nothing unless connected. The Plus account is cleared and Games signed out before
        // the client disconnects.
        if (!mGoogleApiClient.isConnected())
            return;
        if ((mRequestedClients & CLIENT_PLUS) != 0)
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
        if ((mRequestedClients & CLIENT_GAMES) != 0)
            Games.signOut(mGoogleApiClient);
        mGoogleApiClient.disconnect();
    }

    public void disconnect() {
        mGoogleApiClient.disconnect();
    }

    public boolean hasSignInError() {
        return mSignInError;
    }

    private void notifyListener(boolean success) {
        // Without a listener set by setup, outcomes are dropped.
        if (mListener == null)
            return;
        if (success)
            mListener.onSignInSucceeded();
        else
            mListener.onSignInFailed();
    }
}
