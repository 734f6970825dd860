package com.nornetro.android.app.callback;

import com.nornetro.android.app.utility.HttpRequest;

/**
 * isCancelled lets the listener stop a request; the other callbacks report the expected length
 * and the bytes read so far.
 */
public interface DownloadCallback {
	public boolean isCancelled(HttpRequest httpRequest);

	public void onBytesRead(HttpRequest httpRequest, int totalRead);

	public void onContentLength(HttpRequest httpRequest, int length);
}
