// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): initialising keeps the context only.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	private static Context applicationContext;

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
	}
}
