package com.nornetro.android.app.callback;

import com.nornetro.android.app.model.LibraryItem;

/**
 * Hands out the next queued library item and hears how its download goes: start, progress,
 * extraction, completion, failure and cancellation.
 */
public interface DownloadTaskListener {
	public void onExtractStarted(LibraryItem item);
	/**
	 * Hands out the next item waiting in the queue.
	 */
	public LibraryItem takeNextItem();	
	public void onDownloadFailed(String reason, LibraryItem libraryItem);	
	/**
	 * fraction is the share of the file downloaded so far, as in onDownloadStarted.
	 */
	public void onDownloadProgress(float fraction, LibraryItem libraryItem);
	/**
	 * bytes is the count already downloaded; fraction is that share of the whole file.
	 */
	public void onDownloadStarted(int bytes, float fraction, LibraryItem libraryItem);
	public void onDownloadComplete(LibraryItem libraryItem);	
	public void onDownloadCancelled(LibraryItem item);	
}
