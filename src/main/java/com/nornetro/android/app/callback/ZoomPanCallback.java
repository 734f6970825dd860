package com.nornetro.android.app.callback;

/**
 * Reports sync results: new, pending and unavailable document counts, new and pending counts,
 * and whether the result dialogs may show.
 */
public interface ZoomPanCallback {
	public void onZoomChanged(int existing, int pending, int notAvailable);

	public void onPanChanged(int existing, int quantity);

	public void onFullscreenChanged(boolean b);
}
