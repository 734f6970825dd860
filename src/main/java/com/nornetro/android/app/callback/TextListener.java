package com.nornetro.android.app.callback;

/**
 * Receives progress values and a chosen sort text.
 */
public interface TextListener {
	public void onProgressChanged(int progress);
	public void setSortBy(String result);
}
