package com.nornetro.android.app.callback;

/**
 * Reads and writes the library filter settings; filter setters take the selected list position.
 */
public interface FilterListener {
	public void showTitle(String string);
	/**
	 * Unlike the other setters, this takes a flag rather than a list position.
	 */
	public void setFilterToday(boolean today);
	public void setFilterType(int position);
	public void setFilterMonth(int position);
	public void setFilterYear(int position);
	public int getFilterType();
	public void setFilterDay(int position);
	public int getFilterMonth();
	public int getFilterYear();
}
