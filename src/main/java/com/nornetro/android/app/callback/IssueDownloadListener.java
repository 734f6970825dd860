package com.nornetro.android.app.callback;

import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.utility.DownloadController;

/**
 * Download events of an issue; every call passes the issue's DownloadController, and the download
 * events also carry the affected LibraryItem.
 */
public interface IssueDownloadListener {
	public void onIssueOpened(DownloadController controller);
	public void onDownloadFailed(DownloadController controller, String reason, LibraryItem libraryItem);
	/**
	 * url is the link clicked inside the issue; here the controller is passed as issue.
	 */
	public void onIssueLinkClicked(DownloadController issue, String url);
	public void onDownloadComplete(DownloadController controller, LibraryItem libraryItem);
	/**
	 * fraction is the share of the file downloaded so far.
	 */
	public void onDownloadProgress(DownloadController controller, float fraction, LibraryItem libraryItem);
	/**
	 * bytes is the count already downloaded; fraction is that share of the whole file.
	 */
	public void onDownloadStarted(DownloadController controller, int bytes, float fraction, LibraryItem libraryItem);
	public void onExtractStarted(DownloadController controller, LibraryItem libraryItem);
	/**
	 * The item's download stopped before it completed.
	 */
	public void onDownloadCancelled(DownloadController controller, LibraryItem libraryItem);
}
