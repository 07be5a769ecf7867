/*
 * Connects Google sign-in, through GameHelper, to the engine's game-center interface and forwards
 * its calls to Achievements, Leaderboards and GooglePlus. The constructor records which clients
 * were requested, and each forwarded call runs only for a requested client, otherwise doing
 * nothing or returning an empty value. A successful sign-in sets the authenticated flag, gives the
 * API client to the helpers and starts the achievement load, while failure or sign-out clears that
 * state. Both sign-in outcomes end with the same nativeSignInCompleted notice on the GL thread,
 * which carries no result; isAuthenticated and getErrorCode report it.
 */
package com.sylarix.gplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;
import com.sylarix.gplay.gamecenter.GameHelper;
import com.sylarix.lib.LifeCycleActivity;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixGameCenter;

/**
 * Connects GameHelper sign-in to SylarixGameCenter. Each helper object is used only when its
 * client flag was requested.
 */
public class GoogleGameCenter extends GameHelper 
        implements GameHelper.GameHelperListener, LifeCycleActivity.ILifecycleCallbacks, 
        SylarixGameCenter.IGameCenter
{
    Achievements achievements = new Achievements();          // achievements
    Leaderboards leaderboards = new Leaderboards();          // leaderboards
    GooglePlus googlePlus = new GooglePlus();                // google plus
    /**
     * Written by the sign-in callbacks and clearState and read through isAuthenticated; every
     * access holds this object's lock.
     */
    private boolean mAuthenticated  = false;

    private boolean usesPlayGames = false;
    private boolean usesGooglePlus = false;

    /**
     * Constructor. Parameters are exactly the same as in GameHelper.
     * @param activity
     * @param requestedClients
     */
    public GoogleGameCenter(Activity activity, int requestedClients)
    {
        super (activity, requestedClients);
        // Bit flags: requestedClients of CLIENT_GAMES | CLIENT_PLUS sets both booleans, while
        // CLIENT_GAMES alone sets only usesPlayGames.
        usesPlayGames = (requestedClients & CLIENT_GAMES) != 0;
        usesGooglePlus = (requestedClients &CLIENT_PLUS) != 0;
                
        if (usesPlayGames)
    	{            
    	    // The helpers get the activity here, before any sign-in can hand them a client.
    	    achievements.initialize(activity);
    		leaderboards.initialize(activity);
            setGamesApiOptions(Games.GamesOptions.builder().build());            
    	}
        
        if (usesGooglePlus)
        {
            googlePlus.initialize(activity);
            setPlusApiOptions(Plus.PlusOptions.builder().build());
        }        
        setMaxAutoSignInAttempts(0); //no automatic sign-in
        // Registers this object as GameHelper's listener, so onSignInSucceeded and onSignInFailed
        // receive the sign-in outcome.
        setup(this);
        
        // The engine receives this object only after the helpers and setup are ready.
        SylarixGameCenter.init(this);
    }

    // clear all data
    private void clearState()
    {
        // Only the flag is set under the lock; the helpers are cleared outside it.
        synchronized (this) {
            mAuthenticated = false;
        }
    	if (usesPlayGames)
    	{
    	    achievements.clear();
    		leaderboards.clear();
    	}
        if (usesGooglePlus)
        {
            googlePlus.clear();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) 
    {
    	super.onActivityResult(requestCode, responseCode, intent);
    	
    	// 9004 is the request code Achievements.showAchievements launches with. A
    	// reconnect-required result from any of these screens is handled as sign-out: the client
    	// is disconnected and the failure path clears state and notifies native.
    	if ( ( requestCode == 9004 || requestCode == 9003 //achievements or leaderboards activity was closed
    			||requestCode == 9005
    			||requestCode == 9006)
    			&& responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
    	{
    		// user requested sign out
    		this.disconnect();
            onSignInFailed();
    	}  	
    }
    
    @Override
	public void onLowMemory() 
	{		
	}

    @Override
    public void onSignInFailed() 
    {
        // State is cleared before the notice is posted, so isAuthenticated is already false when
        // native handles it.
        clearState();
        Sylarix.runOnGLThread(new Runnable() { 
            @Override public void run() 
            {
                SylarixGameCenter.nativeSignInCompleted();
            } 
        }); 
    }

    @Override
    public void onSignInSucceeded()
    {
        synchronized (this) {
            mAuthenticated = true;
        }
    	if (usesPlayGames)
    	{
            // Clients are set before loadAchievements, which does nothing without a connected
            // client.
            leaderboards.setClient(getApiClient());
            achievements.setClient(getApiClient());
            achievements.loadAchievements();
    	}
        if (usesGooglePlus)
        {
            googlePlus.setClient(getApiClient());
        }
        Sylarix.runOnGLThread(new Runnable() { 
            @Override public void run() 
            {
                SylarixGameCenter.nativeSignInCompleted();
            } 
        }); 
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // Activity start and stop are forwarded to GameHelper's onStart and onStop; the other
        // lifecycle events are ignored.
        onStart(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) 
    {
    	onStop();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    
    @Override
    public void onNewIntent(Intent intent) { }

    @Override
    public boolean isSupported()
    {
    	int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Sylarix.getActivity());
    	// Requires both that Play services are available and that GameHelper has no recorded
    	// sign-in error.
    	return result == ConnectionResult.SUCCESS && !hasSignInError();
    }

    @Override
    public void showAuth() 
    {
        Sylarix.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread; the outcome arrives in onSignInSucceeded or
                // onSignInFailed.
                beginUserInitiatedSignIn();
            }
        });
    }
    
    public void signOutGC()
    {
        Sylarix.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike onSignInFailed, sign-out clears state without sending
                // nativeSignInCompleted.
                signOut();
                clearState();
            }
        });
    }
    
    public boolean isAuthenticated()
    {
        synchronized (this) {
            return mAuthenticated;
        }
    }

    @Override
    public int getErrorCode()
    {
        return isAuthenticated() ? 0 : 1;	//	error code 1 if not authorized
    }
    
    public void showAchievements()
    {
    	if (usesPlayGames)
    	{
    		achievements.showAchievements();
    	}
    }

    public void setAchievementProgress (final String achievementId, final float pr)
    {
    	if (usesPlayGames)
    	{
    		achievements.setAchievementProgress(achievementId, pr);
    	}
    }

    public void showLeaderboard(final String leaderboardId)
    {
    	if (usesPlayGames)
    	{
    		leaderboards.showLeaderboard(leaderboardId);
    	}
    }

    public void setLeaderboardScore(final String leaderboardId, final long score)
    {
    	if (usesPlayGames)
    	{
    		leaderboards.setLeaderboardScore (leaderboardId, score);
    	}
    }
    
    //not used
    public void submitData()
    {
   	
    	
    }

    @Override
    public String getPlayerName()
    {
        // Google Plus is preferred when both clients are requested; with neither, an empty string
        // is returned.
        return usesGooglePlus ? googlePlus.getPlayerName() : usesPlayGames ? achievements.getPlayerName() : "";
    }

    @Override
    public String getPlayerId()
    {
        return usesGooglePlus ? googlePlus.getPlayerId() : usesPlayGames ? achievements.getPlayerId() : "";
    }

    @Override
    public String getPlayerPicUrl()
    {
         return usesGooglePlus ? googlePlus.getPlayerImageUrl() : usesPlayGames ? achievements.getPlayerPicUrl() : "";
    }

    @Override
    public boolean loadFriends()
    {
        boolean result = false;
        if (usesGooglePlus)
        {
            // Returns true once a Plus load has started; progress and results come from
            // isLoadingFriends, hasFriends and getFriendIds.
            googlePlus.loadFriends();
            result = true;
        }
        return result;
    }

    @Override
    public boolean isLoadingFriends()
    {
        return usesGooglePlus ? googlePlus.isLoadingFriends() : false;
    }

    @Override
    public boolean hasFriends()
    {
        return usesGooglePlus ? googlePlus.hasFriends() : false;
    }

    @Override
    public String[] getFriendIds() 
    {
        return usesGooglePlus ? googlePlus.getFriendIds() : new String[0];
    }

   @Override
   public SylarixGameCenter.Friend getFriend(String id)
   {
        // Without Google Plus an empty Friend is returned rather than null.
        return usesGooglePlus ? googlePlus.getFriend(id) : new SylarixGameCenter.Friend("","","");
   }

    @Override
    public void loadUserPic(String id)
    {
        if (usesGooglePlus)
        {
            googlePlus.loadUserPic(id);
        }
    }
}
