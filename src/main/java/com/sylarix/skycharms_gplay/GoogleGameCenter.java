/*
 * Acts as its own GameHelper listener, activity lifecycle callback and SylarixGameCenter backend.
 * The constructor reads the CLIENT_GAMES and CLIENT_PLUS flags, initializes only the matching
 * helpers plus game requests, and registers itself with both GameHelper and SylarixGameCenter. On
 * sign-in success it hands the API client to each helper and starts loading data. Failure and
 * sign-out clear that state. Success and failure both post nativeSignInCompleted to the GL thread.
 * Activity start and stop are forwarded to GameHelper's onStart and onStop.
 */
package com.sylarix.skycharms_gplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.plus.Plus;
import com.sylarix.gplay.Achievements;
import com.sylarix.gplay.GooglePlus;
import com.sylarix.gplay.Leaderboards;
import com.sylarix.gplay.gamecenter.GameHelper;
import com.sylarix.lib.LifeCycleActivity;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixGameCenter;

import java.util.ArrayList;

/**
 * Bridges Play Games and Google+ sign-in to the native SylarixGameCenter. Calls for a disabled
 * service are no-ops or return empty values.
 */
public class GoogleGameCenter extends GameHelper
                              implements GameHelper.GameHelperListener, LifeCycleActivity.ILifecycleCallbacks, SylarixGameCenter.IGameCenter {
	/**
	 * Requests carried in the connection hint are dismissed through gameRequests. That step does
	 * nothing unless gameRequests already holds a connected client.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		super.onConnected(connectionHint);

		ArrayList<GameRequest> requestsList = Games.Requests.getGameRequestsFromBundle(connectionHint);
		if (!requestsList.isEmpty()) {
			gameRequests.handleRequests(requestsList);
		}
	}
	
	/**
	 * Written by the sign-in callbacks and read through isAuthenticated, so every access holds
	 * this object's monitor.
	 */
	private boolean mAuthenticated = false;
	/**
	 * Assigned last in the constructor, so the static entry points do nothing until construction
	 * has finished. A later instance replaces an earlier one.
	 */
	private static GoogleGameCenter _instance = null;
	
	/**
	 * Drops each helper's API client so nothing keeps using a stale connection. gameRequests is
	 * cleared whatever the flags, because it is always initialized.
	 */
	private void clearState() {
		synchronized (this) { mAuthenticated = false; }
		if (usesPlayGames) {
			achievements.clear();
			leaderboards.clear();
		}
		if (usesGooglePlus) googlePlus.clear();
		gameRequests.clear();
	}
	
	@Override
	public void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);
		
		// 9006 is the code showSendingRequests uses for the send-request screen.
		// RESULT_RECONNECT_REQUIRED from any listed code disconnects and runs the failure path,
		// which clears state and notifies native code.
		if((request == 9004 || request == 9003 || request == 9005 || request == 9006)
				&& response == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			// Disconnect and explicitly treat this as a sign-in failed event.
			disconnect();
			onSignInFailed();
		}
	}

    @Override
	public void onSignInFailed() {
		clearState();
		// nativeSignInCompleted takes no result, so native code learns the outcome through
		// isAuthenticated or getErrorCode.
		Sylarix.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				SylarixGameCenter.nativeSignInCompleted();
			}
        });
	}

	@Override
	public void onSignInSucceeded() {
		// Set before the helpers get the client and before native code is notified, so the native
		// callback already sees true.
		synchronized (this) { mAuthenticated = true; }
		if (usesPlayGames) {
			leaderboards.setClient(getApiClient());
			achievements.setClient(getApiClient());
			// Achievements load only after both Play Games helpers hold the client.
			achievements.loadAchievements();
		}
		if (usesGooglePlus) googlePlus.setClient(getApiClient());
		gameRequests.setClient(getApiClient());
		gameRequests.load();
		Sylarix.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				SylarixGameCenter.nativeSignInCompleted();
			}
        });
	}

	private boolean usesPlayGames = false; // Whether to use the game services API.
	private boolean usesGooglePlus = false; //Whether to use Google+ communication and users API.

	public GoogleGameCenter(Activity activity, int flags) {
		super(activity, flags);
		// CLIENT_GAMES enables Play Games and CLIENT_PLUS enables Google+.
		usesPlayGames = (flags & CLIENT_GAMES) != 0;
		usesGooglePlus = (flags & CLIENT_PLUS) != 0;

		if (usesPlayGames) {
			achievements.initialize(activity);
			leaderboards.initialize(activity);
			setGamesApiOptions( Games.GamesOptions.builder().build() );
		}

		if (usesGooglePlus) {
			googlePlus.initialize(activity);
			setPlusApiOptions( Plus.PlusOptions.builder().build() );
		}

		gameRequests.initialize(activity);

		// Sign-in is started from showAuth through beginUserInitiatedSignIn.
		setMaxAutoSignInAttempts(0);
		
		setup(this);

		SylarixGameCenter.init(this);

		_instance = this;
	}
	
	// activity lifecycle callbacks
	@Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	@Override
	public void onActivityResumed(Activity activity) {}
	@Override
	public void onActivityPaused(Activity activity) {}
	@Override
	public void onActivityDestroyed(Activity activity) {}
	/**
	 * Only start and stop are forwarded to GameHelper. The other lifecycle callbacks are empty.
	 */
	@Override
	public void onActivityStarted(Activity activity) { onStart(activity); }
	@Override
	public void onActivityStopped(Activity activity) { onStop(); }
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
	@Override
	public void onLowMemory() {}
	@Override
	public void onNewIntent(Intent intent) {}

	@Override
	public boolean isSupported() {
		// Requires Play services to be available and GameHelper to report no sign-in error.
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Sylarix.getActivity());
		return (code == ConnectionResult.SUCCESS) && (!hasSignInError());
    }

	@Override
	public void showAuth() {
        // Sign-in and sign-out always run on the activity's UI thread, whichever thread calls
        // them.
        Sylarix.getActivity().runOnUiThread(new Runnable(){
			@Override
            public void run() {
				beginUserInitiatedSignIn();
			}
		});
	}

	@Override
	public void signOutGC() {
        Sylarix.getActivity().runOnUiThread(new Runnable(){
			@Override
            public void run() {
				signOut();
				// Clears state after signOut. Unlike onSignInFailed, this path does not notify
				// native code.
				clearState();
			}
		});
		
	}

	@Override
	public boolean isAuthenticated() {
		synchronized (this) {
			return mAuthenticated;
		}
	}

	@Override
	public int getErrorCode() {
        // Only two codes exist: 0 when authenticated, 1 otherwise.
        return isAuthenticated() ? 0 : 1;
    }

	/**
	 * These field initializers, like the flag fields, run after super(activity, flags) returns and
	 * before the constructor body that uses them.
	 */
	Achievements achievements = new Achievements();
	Leaderboards leaderboards = new Leaderboards();
	GooglePlus googlePlus = new GooglePlus();
	GoogleGameRequests gameRequests = new GoogleGameRequests();

	@Override
	public void showAchievements() {
		// When Play Games is disabled, this and the leaderboard calls below do nothing.
		if (usesPlayGames) achievements.showAchievements();
	}

	@Override
	public void setAchievementProgress(String achievementId, float progress) {
		if (usesPlayGames) achievements.setAchievementProgress(achievementId, progress);
	}

	@Override
	public void showLeaderboard(String leaderboardId) {
		if (usesPlayGames) leaderboards.showLeaderboard(leaderboardId);
	}

	@Override
	public void setLeaderboardScore(String leaderboardId, long score) {
		if (usesPlayGames) leaderboards.setLeaderboardScore(leaderboardId, score);
	}

	@Override
	public void submitData() {
	}

	@Override
	public String getPlayerName() {
		// Google+ comes first, then Play Games through achievements, then "". With only
		// CLIENT_GAMES set, for example, achievements.getPlayerName() answers.
		return usesGooglePlus ? googlePlus.getPlayerName() : (usesPlayGames ? achievements.getPlayerName() : "");
	}

	@Override
	public String getPlayerId() {
		return usesGooglePlus ? googlePlus.getPlayerId() : (usesPlayGames ? achievements.getPlayerId() : "");
	}

	@Override
	public String getPlayerPicUrl() {
		return usesGooglePlus ? googlePlus.getPlayerImageUrl() : (usesPlayGames ? achievements.getPlayerPicUrl() : "");
	}

	@Override
	public boolean loadFriends() {
		// Friends can only be loaded through Google+
		if(usesGooglePlus) {
			googlePlus.loadFriends();
			return true;
		}
		return false;
	}

	@Override
	public boolean isLoadingFriends() {
		return usesGooglePlus && googlePlus.isLoadingFriends();
	}

	@Override
	public boolean hasFriends() {
		return usesGooglePlus && googlePlus.hasFriends();
	}

	@Override
	public String[] getFriendIds() {
		// Without Google+ this returns an empty array, and getFriend returns a blank Friend,
		// instead of null.
		return usesGooglePlus ? googlePlus.getFriendIds() : new String[0];
	}

	@Override
	public SylarixGameCenter.Friend getFriend(String id) {
		return usesGooglePlus ? googlePlus.getFriend(id) : new SylarixGameCenter.Friend("", "", "");
	}

	@Override
	public void loadUserPic(final String user) {
		if(usesGooglePlus) googlePlus.loadUserPic(user);
	}

	/**
	 * Static entry points for callers without a reference. They are skipped while no instance
	 * exists.
	 */
	public static void inviteFriends() {
		if (_instance != null)
			_instance.gameRequests.showSendingRequests();
	}

	public static void showGCAchievements() {
		if (_instance != null)
			_instance.showAchievements();
	}

}
