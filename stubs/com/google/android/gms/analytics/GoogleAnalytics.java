// Stand-in for Google Analytics (not served): keeps the hits in memory and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final Logger logger = new Logger();
	private boolean autoActivityReports;
	private int startedActivities;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * The config resource is ignored here; the library reads tracker settings from it.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	public void enableAutoActivityReports(Application application) {
		autoActivityReports = true;
	}

	public void reportActivityStart(Activity activity) {
		startedActivities++;
	}

	public void reportActivityStop(Activity activity) {
		startedActivities--;
	}

	public void dispatchLocalHits() {
	}

	public Logger getLogger() {
		return logger;
	}
}
