package com.nornetro.android.app.callback;

import com.nornetro.android.app.model.LibraryItem;

/**
 * Tracks the selected library item and reports link taps, scaling, scrolling, adds and removals
 * for it.
 */
public interface SelectionListener {
	public void setCurrentItem(LibraryItem selected);
	public LibraryItem getCurrentItem();	
	public void onItemLinkClicked(String url, LibraryItem libraryItem);	
	public void onScaleChanged(float scale, LibraryItem libraryItem);
	/**
	 * leftId and offset locate the scroll position between neighbouring items.
	 */
	public void onItemScrolled(int leftId, float offset, LibraryItem libraryItem);
	public void onItemAdded(LibraryItem libraryItem);	
	public void onItemRemoved(LibraryItem item);	
}
