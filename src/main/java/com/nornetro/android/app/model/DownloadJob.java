/*
 * Mutable holder tying a LibraryItem to its path, display title and current DownloadState; it has
 * no behaviour beyond getters and setters.
 */
package com.nornetro.android.app.model;

public class DownloadJob {
	private String path;
	private String title;
	private LibraryItem item;
	private DownloadState state;
	
	public String getPath() {
		return path;
	}
	public void setPath(String mPath) {
		this.path = mPath;
	}
	public LibraryItem getItem() {
		return item;
	}
	public void setItem(LibraryItem item) {
		this.item = item;
	}
	public DownloadState getState() {
		return state;
	}
	public void setState(DownloadState state) {
		this.state = state;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
