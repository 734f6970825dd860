package com.nornetro.android.app.callback;

/**
 * Reports zoom changes with new and old values, pan position per slot, and fullscreen toggles.
 */
public interface ZoomPanCallback {
	public void onZoomChanged(int newZoom, int oldZoom);

	public void onPanChanged(int x, int y, int slot);

	public void onFullscreenChanged(boolean b);
}
