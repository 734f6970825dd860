package com.nornetro.android.app.callback;

import com.radaee.pdf.Page;
import com.radaee.view.CustomPDFPageView;
import com.nornetro.android.app.model.PageInfo;

import java.util.ArrayList;

/**
 * Events from the PDF page layer: layout, enabled state, search results, link page jumps, rendering
 * and loading.
 */
public interface PdfPageListener {
	public void onLayoutChanged();
	public void onEnabledChanged(boolean enabled);
	public void onSearchFinished(ArrayList<PageInfo> pages);
	public void onGoToPage(int page);
	public void onAnnotationSelected(int pageNo, Page.Annotation annotation);
	public void onPageJumped(int pageNo);
	/**
	 * Passes the selected text together with the page view it was selected on.
	 */
	public void onTextSelected(String string, CustomPDFPageView currentPage);
	public void onLoadingChanged(boolean b);
	public void onLinkSelected(String url);
}
