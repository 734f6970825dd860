/*
 * Receives text messages while work progresses, then a completion notice.
 */
package com.nornetro.android.app.callback;

public interface ProgressListener {
	public void onMessage(String string);
	public void onComplete();
}
