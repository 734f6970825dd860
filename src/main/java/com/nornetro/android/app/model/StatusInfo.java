package com.nornetro.android.app.model;

/**
 * Holds a label, a count and a detail text for one status line; every field can be changed after
 * construction.
 */
public class StatusInfo {
	private String label;
	private int count;
	private String detail;
	
	public StatusInfo(String mLabel, int mCount, String mDetail) {
		label = mLabel;
		count = mCount;
		detail = mDetail;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
	
}
