/*
 * Wraps Google Play Games calls for player info, the achievement screen and achievement progress.
 * Every method first checks that the client given by setClient is set and connected, and otherwise
 * does nothing or returns an empty string. loadAchievements caches each achievement's type by ID,
 * and setAchievementProgress reads that cache to choose between setting steps and unlocking.
 * Screen and progress work is posted to the activity's UI thread, and the load-finished notice
 * goes to the GL thread.
 */
package com.sylarix.gplay;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixGameCenter;

import java.util.concurrent.ConcurrentHashMap;

public class Achievements 
{    
    /**
     * Null until setClient and again after clear; every Play Games call in this class is skipped
     * while it is null or disconnected.
     */
    private GoogleApiClient         googleClient = null;
    /**
     * Set by initialize and never cleared; showAchievements and setAchievementProgress post to its
     * UI thread, so initialize must be called before them.
     */
    private Activity                mActivity = null;
    
    //achievements metainformation
    private ConcurrentHashMap<String, Integer> mAchievements = new ConcurrentHashMap<String, Integer>();
    
    private static final String TAG = "SylarixEngine (GPlay)";
    
    //init achievements class
    public void initialize(Activity activity)
    {
        mActivity = activity;
    }
    
    public void setClient(GoogleApiClient client)
    {
        googleClient = client;
    }
    
    public String getPlayerId()
    {
        if (googleClient!=null && googleClient.isConnected())
        {
            return Games.Players.getCurrentPlayerId (googleClient);            
        }
        return "";
    }
    
    public String getPlayerName()
    {
        if (googleClient!=null && googleClient.isConnected())
        {
            // getCurrentPlayer can return null, hence the check before reading the display name.
            final Player pl = Games.Players.getCurrentPlayer (googleClient);
            if (pl != null)
            {
                return pl.getDisplayName();               
            }            
        }
        return "";
    }

    public String getPlayerPicUrl()
    {
        if (googleClient!=null && googleClient.isConnected())
        {
            final Player pl = Games.Players.getCurrentPlayer (googleClient);
            // Either a null player or a null icon URI yields an empty string.
            if ((pl != null)&&(pl.getIconImageUri() != null))
            {
                return pl.getIconImageUri().toString();               
            }            
        }
        return "";
    }
        
    public void showAchievements()
    {
        if (googleClient!=null && googleClient.isConnected())
        {
            mActivity.runOnUiThread(new Runnable() 
            {
                @Override public void run() 
                {
                    try 
                    {                
                        // Request code 9004 is one of those GoogleGameCenter.onActivityResult
                        // checks for a reconnect-required result when this screen closes.
                        // Exceptions from building or launching the intent are swallowed.
                        mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent (googleClient), 9004);    
                    }
                    catch(Exception e)
                    {

                    }                    
                }
            }); 
        }
    }

    public void setAchievementProgress (final String achievementId, final float pr)
    {
        if (googleClient!=null && googleClient.isConnected())
        {
            // Converts a 0 to 1 fraction to whole percent by truncation: 0.5 gives 50, 0.999 gives
            // 99, and anything under 0.01 gives 0.
            final int percents = (int)(100.0f*pr);
            mActivity.runOnUiThread(new Runnable ()
            {
                @Override public void run() 
                {
                    try 
                    {                
                        // type comes from the map filled by loadAchievements, so it is null for an
                        // ID that has not been loaded yet; such an ID is unlocked.
                        Integer type = mAchievements.get(achievementId);
                    	if ( type != null && type == Achievement.TYPE_INCREMENTAL) 
                    	{
                            // For an incremental achievement the percentage is sent as the step
                            // count, and a percentage of 0 sends nothing.
                            if (percents>0)
                                Games.Achievements.setSteps(googleClient, achievementId, percents);
                        } 
                        else 
                        {
                            // Every other type is unlocked outright, whatever value pr has.
                            Games.Achievements.unlock(googleClient, achievementId);
                        }                        
                    }
                    catch (Exception e)
                    {
                        Log.e (TAG, "Achievements.setAchievementProgress " + e.toString());
                    }                    
                }
            });
        }
    }

    public void loadAchievements()
    {
        if (googleClient!=null && googleClient.isConnected())
        {
            // The false argument leaves forceReload off, so Play Games may answer from its cached
            // data.
            Games.Achievements.load(googleClient, false)
                    .setResultCallback(new ResultCallback<com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult>() {
                        @Override
                        public void onResult(final com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult result) {
                            AchievementBuffer buffer = null;
                            try 
                            { 
                                // The connection is checked again because clear may have dropped
                                // the client between the request and this callback; a non-OK
                                // status leaves the cache untouched and sends no native notice.
                                if ( (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) &&(googleClient!=null && googleClient.isConnected()) ) 
                                {
                                    buffer = result.getAchievements();                                    
                                    for (Achievement a: buffer)
                                    {
                                        mAchievements.put(a.getAchievementId(), a.getType());
                                    }
                                    // Native hears of the load only on success, and only after
                                    // every type has been cached.
                                    Sylarix.runOnGLThread(new Runnable() { @Override public void run() { SylarixGameCenter.nativeAchievementsLoaded(); } });                                     
                                }
                            }
                            catch(Exception e)
                            {
                                Log.e(TAG, "Achievements.loadAchievements " + e.toString());
                            }
                            finally
                            {
                                // The finally block releases the buffer even when iteration
                                // throws.
                                if (buffer != null)
                			        buffer.release(); 
                            }
                        }
                    });
        }
    }

    public void clear()
    {
        // Dropping both the client and the cached types turns later calls into no-ops until
        // setClient and a new loadAchievements.
        googleClient = null;
        mAchievements.clear();
    }
}
