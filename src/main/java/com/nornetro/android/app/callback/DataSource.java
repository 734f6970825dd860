package com.nornetro.android.app.callback;

import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.utility.DownloadController;

import java.util.ArrayList;

/**
 * Supplies library items and the open issue to views; isEmpty reports whether there are items to
 * show.
 */
public interface DataSource {
	public ArrayList<LibraryItem> getItems();
	public DownloadController getCurrentIssue();
	public void selectPosition(int position);
	public boolean isEmpty();
	public void onItemChanged(Object data, Object dataSelection);
}
