package com.nornetro.android.app.callback;

import com.nornetro.android.app.utility.HttpRequest;

/**
 * canDownload lets the listener approve a request; later callbacks report progress and final
 * result.
 */
public interface DownloadCallback {
	public boolean canDownload(HttpRequest httpRequest);

	public void onDownloadFinished(HttpRequest httpRequest, int result);

	public void onDownloadProgress(HttpRequest httpRequest, int progress);
}
