/*
 * Single-method callback interface for receiving a cancel notification.
 */
package com.nornetro.android.app.callback;

public interface ActionListener {
	public void onCancel();	
}
