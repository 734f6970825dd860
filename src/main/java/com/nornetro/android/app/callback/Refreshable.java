/*
 * Single-method interface for objects that can be told to update.
 */
package com.nornetro.android.app.callback;

public interface Refreshable {
	public void onUpdate();
}
