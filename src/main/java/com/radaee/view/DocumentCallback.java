package com.radaee.view;

/**
 * Told by a BasePageView when another page comes to the middle of the view.
 */
public interface DocumentCallback {
	/**
	 * Called during onDraw, and only when the middle page differs from the last one reported.
	 */
	void onPageChanged(int pageIndex);
}
