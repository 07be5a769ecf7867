/*
 * Extends SwrveSDK to work on its shared static instance: it tears down and rebuilds that
 * instance, reports readiness, clears cached events, and makes two SDK calls by reflection that
 * log rather than throw when they fail. The synchronized static methods all lock the same class
 * object, so recreation, readiness checks and clearing do not interleave; the two reflective calls
 * take no lock.
 */
package com.sylarix.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.swrve.sdk.ISwrve;
import com.swrve.sdk.SwrveIAPRewards;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;

import java.lang.reflect.Method;

public class SwrveSDKWrapper extends SwrveSDK 
{
	private static final String TAG = "SylarixSwrve";

	/**
	 * Destroys any existing instance while ignoring its errors, then clears the field and returns
	 * createInstance's result for the given settings.
	 */
	public static synchronized ISwrve recreateInstance(Activity activity, final Context appContext, int appId, String apiKey, SwrveConfig config) 
	{
		if(instance != null)
		{
			try 
			{
				instance.onDestroy(activity);
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "Error in onDestroy() call while recreating instance. Ignoring.");
			}
			instance = null;
		}
		return createInstance(appContext, appId, apiKey, config);
	}

	public synchronized static boolean isReady() 
	{
		// Ready means an instance exists and it already reports a user id.
		return instance != null && instance.getUserId() != null;
	}
	
	public static void iapGPlay(String productId, double productPrice, String productCurrency, SwrveIAPRewards rewards, String receipt, String receiptSignature)
	{
		try
		{
			// Any exception from this check, the method lookup or the invoke is caught below and
			// only logged.
			checkInstanceCreated();
			Class<?> cls = ISwrve.class;
			Method method = cls.getMethod("iapPlay", new Class[]{ String.class, double.class, String.class, SwrveIAPRewards.class, String.class, String.class });
			method.invoke(instance, productId, productPrice, productCurrency, rewards, receipt, receiptSignature);
		}
		catch(Exception x)
		{
			Log.e(TAG, "error in iap reflection call", x);
		}	
	}
	
	public static void injectSenderId(SwrveConfig config, String senderId) 
	{
		if( config == null )
		{
			Log.e(TAG, "Can't inject value to null object");
			return;
		}
		// A null or empty sender id leaves the config unchanged.
		if (senderId != null && !senderId.isEmpty()) 
		{
			try 
			{	
				Class<?> cls = SwrveConfig.class;
				Method method = cls.getMethod("setSenderId", new Class[]{ String.class });
				method.invoke(config, senderId);
			}
			catch (Exception x) 
			{
				Log.e(TAG, "error in setSenderId reflection call", x);
			}
		}
	}
	
	public static synchronized void clearCachedEvents()
	{
		if(instance != null)
		{
			instance.clearCachedEvents();
		}
	}
}
