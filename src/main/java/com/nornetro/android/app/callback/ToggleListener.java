/*
 * Receives a boolean each time a selection is switched on or off.
 */
package com.nornetro.android.app.callback;

public interface ToggleListener {
	public void onSelectionChanged(boolean select);
}
