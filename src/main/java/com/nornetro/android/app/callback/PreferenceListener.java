package com.nornetro.android.app.callback;

/**
 * Reads and writes sort, filter and view settings; filter setters take the selected list position.
 */
public interface PreferenceListener {
	public void setSortBy(String string);
	public void setShowFilters(boolean b);
	public void setFilterType(int position);
	public void setFilterYear(int position);
	public void setFilterMonth(int position);
	public int getSortIndex();
	public void setSortIndex(int position);
	public int getViewMode();
	public int getPageIndex();
}
