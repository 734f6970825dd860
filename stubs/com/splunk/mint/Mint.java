// Stand-in for Splunk Mint crash reporting (not served): records the session start, reports nothing.
package com.splunk.mint;

import android.content.Context;

public class Mint {
	private static boolean networkMonitoring = true;
	private static String apiKey;

	public static void disableNetworkMonitoring() {
		networkMonitoring = false;
	}

	/**
	 * Only keeps the key; the real Mint starts crash reporting here.
	 */
	public static void initAndStartSession(Context context, String key) {
		apiKey = key;
	}
}
