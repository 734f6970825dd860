package com.nornetro.android.app.callback;

import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.utility.DownloadController;

import java.util.ArrayList;

/**
 * Supplies library items and the open issue to views; isInGroup reports whether one
 * publication group is open.
 */
public interface DataSource {
	public ArrayList<LibraryItem> getItems();
	public DownloadController getCurrentIssue();
	public void selectPosition(int position);
	public boolean isInGroup();
	public void onItemChanged(Object data, Object dataSelection);
}
