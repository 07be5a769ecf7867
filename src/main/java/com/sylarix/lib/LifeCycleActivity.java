/*
 * Forwards each lifecycle event of this activity, plus onLowMemory and onNewIntent, to every
 * registered callback in registration order. It always does this after the platform's own handling
 * in super. A callback registered after onCreate has run never sees the created event, so
 * registering must happen before super.onCreate returns.
 */
package com.sylarix.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Activity that hands each of its lifecycle events, onLowMemory and onNewIntent to the callbacks
 * registered with it.
 */
public class LifeCycleActivity extends Activity {

	/**
	 * Adds the two events that the platform callback interface lacks, so one object receives
	 * everything this activity forwards.
	 */
	public interface ILifecycleCallbacks extends Application.ActivityLifecycleCallbacks {
		void onLowMemory();
		void onNewIntent(Intent intent);
	}

	/**
	 * Nothing is ever removed from this list. Registering the same object twice delivers each
	 * event to it twice.
	 */
	private final ArrayList<ILifecycleCallbacks> mCallbacks = new ArrayList<ILifecycleCallbacks>();

	public void registerActivityLifecycleCallbacks(ILifecycleCallbacks callbacks) {
		mCallbacks.add(callbacks);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Callbacks run after super.onCreate. For SylarixActivity, that is after it has stored
		// itself in Sylarix but before its layout is built.
		super.onCreate(savedInstanceState);
		for (ILifecycleCallbacks c : mCallbacks) c.onActivityCreated(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (ILifecycleCallbacks c : mCallbacks) c.onActivityStarted(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (ILifecycleCallbacks c : mCallbacks) c.onActivityResumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (ILifecycleCallbacks c : mCallbacks) c.onActivityPaused(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (ILifecycleCallbacks c : mCallbacks) c.onActivityStopped(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (ILifecycleCallbacks c : mCallbacks) c.onActivitySaveInstanceState(this, outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (ILifecycleCallbacks c : mCallbacks) c.onActivityDestroyed(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		for (ILifecycleCallbacks c : mCallbacks) c.onLowMemory();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		for (ILifecycleCallbacks c : mCallbacks) c.onNewIntent(intent);
	}
}
