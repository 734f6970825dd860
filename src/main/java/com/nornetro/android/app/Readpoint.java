/*
 * Application subclass that, at process start, creates the AppHelper singleton with the
 * application context and initialises the Facebook SDK and app-event logging. It also caches
 * Google Analytics trackers per TrackerId, building each one lazily from the R.xml.app_tracker
 * configuration on first request.
 */
package com.nornetro.android.app;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Readpoint extends Application {
	public HashMap<TrackerId, Tracker> mTrackers = new HashMap<TrackerId, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		// The constructor assigns the singleton itself, so the result is not kept here.
		new AppHelper(getApplicationContext());
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
	}

    public enum TrackerId
    {
        APP_TRACKER
    }

    /**
     * Synchronized so that two threads asking at once cannot both create a tracker for the same
     * id.
     */
    synchronized public Tracker getTracker(TrackerId trackerId)
    {
        if(!mTrackers.containsKey(trackerId)) {
            Tracker t;
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            t = analytics.newTracker(R.xml.app_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
