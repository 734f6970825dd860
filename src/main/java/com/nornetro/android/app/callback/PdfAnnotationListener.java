package com.nornetro.android.app.callback;

import com.radaee.pdf.Page;
import com.nornetro.android.app.model.PageInfo;

import java.util.ArrayList;

/**
 * Events from the PDF viewer: closing, search, page jumps, search results, annotation changes
 * and link taps.
 */
public interface PdfAnnotationListener {
	public void onClose();
	public void onSearch(String string);
	public void onPageJumped(int pageNo);
	public void onSearchResults(ArrayList<PageInfo> pages);
	/**
	 * Annotation events pass both the page view and the annotation that was added or removed.
	 */
	public void onAnnotationAdded(com.radaee.view.PageView pageView,
			Page.Annotation annotation);
	public void onAnnotationRemoved(com.radaee.view.PageView pageView,
			Page.Annotation annotation);
	public void onLinkSelected(String url);
	public void onPageChanged(int current);
	public void onOpen();
	public void onNoteRequested();
	public void onDismiss();
}
