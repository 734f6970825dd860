/*
 * Pair of callbacks for becoming shown and becoming hidden.
 */
package com.nornetro.android.app.callback;

public interface VisibilityListener {
	public void onShow();
	public void onHide();
}
