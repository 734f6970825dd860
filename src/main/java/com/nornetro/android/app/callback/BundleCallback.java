/*
 * Callback receiving a result code with a Bundle, plus a readiness check.
 */
package com.nornetro.android.app.callback;

import android.os.Bundle;

public interface BundleCallback {
	public void onResult(int resultCode, Bundle resultData);

	public boolean isReady();
}
