/*
 * Holds a sort option's title and subtitle, with a numeric id, each set once in the constructor.
 */
package com.nornetro.android.app.model;

public class SortItem {
	private String title;
	private String subtitle;
	private int id;

	public SortItem(String mTitle, String mSubtitle, int mId) {
		title = mTitle;
		subtitle = mSubtitle;
		id = mId;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}
}
