// Stand-in for Google Analytics' logger (not served): holds the level it is given.
package com.google.android.gms.analytics;

public class Logger {
	private int logLevel;

	public void setLogLevel(int level) {
		logLevel = level;
	}
}
