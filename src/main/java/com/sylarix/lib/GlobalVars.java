/*
 * Static key-value store over SharedPreferences, with each accessor calling Init lazily first.
 * Reads go straight to pref, while writes, removals and clear go to one shared editor and are
 * committed only when sync or clear passes it to SharedPreferencesCompat.apply. So setInt("lvl",
 * 3) followed by getInt("lvl", 0) still returns the previously stored value until sync runs.
 */
package com.sylarix.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GlobalVars{

    private static SharedPreferences pref=null;
    private static SharedPreferences.Editor editor=null;
    private static Context alternativeExternalContext = null;

    /**
     * Runs its body once, when pref is still null: the engine's preferences come first, default
     * preferences from the alternative context second. If both give nothing, pref stays null and
     * edit() throws NullPointerException, and the next call tries again.
     */
    @SuppressLint("CommitPrefEdits")
    private static void Init(){
        if( pref==null ){
            pref=Sylarix.getPreferences();
            if(pref == null && alternativeExternalContext != null)
                pref = PreferenceManager.getDefaultSharedPreferences(alternativeExternalContext);
            editor=pref.edit();
        }
    }

    /**
     * Has an effect only if set before the first Init that finds preferences.
     */
    public static void setAlternativeExternalContext(Context ctx){
        alternativeExternalContext = ctx;
    }

    public static boolean nameIsDefined( String name ){
        Init();
        return pref.contains( name );
    }

    public static void remove( String name ){
        Init();
        editor.remove( name );
    }

    /**
     * Pending edits are applied first; the clear itself is only queued on the editor and takes
     * effect at the next sync.
     */
    public static void clear(){
        Init();
        SharedPreferencesCompat.apply(editor);
        editor.clear();
    }

    public static void sync(){
        Init();
        SharedPreferencesCompat.apply(editor);
    }

    public static boolean getBool( String name, boolean def ){
        Init();
        return pref.getBoolean( name,def );
    }

    public static void setBool( String name,boolean value ){
        Init();
        editor.putBoolean( name,value );
    }

    public static String getString( String name, String def ){
        Init();
        return pref.getString( name,def );
    }

    public static void setString( String name,String value ){
        Init();
        editor.putString( name,value );
    }

    public static float getFloat( String name, float def ){
        Init();
        return pref.getFloat( name,def );
    }

    public static void setFloat( String name,float value ){
        Init();
        editor.putFloat( name,value );
    }

    public static int getInt( String name, int def ){
        Init();
        return pref.getInt( name,def );
    }

    public static void setInt( String name,int value ){
        Init();
        editor.putInt( name,value );
    }

    /**
     * Int64 values are stored as SharedPreferences longs.
     */
    public static long getInt64( String name, long def ){
        Init();
        return pref.getLong( name,def );
    }

    public static void setInt64( String name,long value ){
        Init();
        editor.putLong( name,value );
    }

}
