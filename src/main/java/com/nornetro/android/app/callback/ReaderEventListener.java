package com.nornetro.android.app.callback;

import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.utility.DownloadController;

/**
 * Reader events; every call passes the issue's DownloadController, and page events also carry the
 * affected LibraryItem.
 */
public interface ReaderEventListener {
	public void onIssueOpened(DownloadController currentIDP);
	public void onLinkClicked(DownloadController issue, String url, LibraryItem libraryItem);
	public void onIssueLinkClicked(DownloadController issue, String url);
	public void onPageSelected(DownloadController fragment, LibraryItem libraryItem);
	public void onPageZoomed(DownloadController fragment, float zoom, LibraryItem libraryItem);
	/**
	 * leftId is the left page's id; offset is the fractional scroll position toward the next page.
	 */
	public void onPageTurned(DownloadController fragment, int leftId, float offset, LibraryItem libraryItem);
	public void onPageLoaded(DownloadController fragment, LibraryItem libraryItem);
	public void onPageUnloaded(DownloadController fragment, LibraryItem libraryItem);
}
