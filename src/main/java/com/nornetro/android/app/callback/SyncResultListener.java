package com.nornetro.android.app.callback;

/**
 * Reports sync results: new, pending and unavailable document counts, new and pending counts,
 * and whether the result dialogs may show.
 */
public interface SyncResultListener {
	public void showSyncResult(int existing, int pending, int notAvailable);

	public void showNewDocuments(int existing, int quantity);

	/**
	 * false holds back the dialogs that the two calls above would show.
	 */
	public void setDialogsEnabled(boolean enabled);
}
