/*
 * Keeps a process-wide set of activity hash codes fed by the application lifecycle callbacks, and
 * uses the static finishing flag to close any activity created while it is set. Activities join
 * the set on create and start and leave it on destroy. Once the set is empty, a stop or destroy
 * callback clears finishing, so new activities open normally again.
 */
package com.melbetia.access.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks
{

	/**
	 * Created lazily by getInstance without locking; Main.onCreate registers it with the
	 * application.
	 */
	private static ActivityTracker instance = null;

	/**
	 * While true, onActivityCreated finishes each new activity instead of tracking it;
	 * Main.isRunning returns the negation.
	 */
	public static boolean finishing = false;

	/**
	 * Raw set of Integer hash codes; adding on both create and start keeps one entry per code,
	 * since a set holds each value once.
	 */
	private HashSet activityHashes = null;

	private ActivityTracker() {
		activityHashes = new HashSet();
	}

	public static ActivityTracker getInstance() {
		if(instance==null) {
			instance = new ActivityTracker();
		}
		return instance;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		if(finishing && activity != null) {
			activity.finish();
		}
		else {
			activityHashes.add(activity.hashCode());
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		activityHashes.add(activity.hashCode());
	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {
		if(activityHashes.size() == 0) {
			finishing = false;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// The size check skips the remove on an empty set; either way, an empty set afterwards
		// resets finishing.
		if(activityHashes.size() > 0) {
			activityHashes.remove(activity.hashCode());
		}
		if(activityHashes.size() == 0) {
			finishing = false;
		}
	}
}
