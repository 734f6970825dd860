package com.nornetro.android.app.callback;

/**
 * Receives the chosen sort position and a title to show.
 */
public interface SortListener {
	/**
	 * position is the index of the chosen entry in the sort list.
	 */
	public void onSortSelected(int position);
	public void showTitle(String result);
}
