package com.radaee.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.nornetro.android.app.callback.PdfPageListener;
import com.nornetro.android.app.model.PageInfo;
import com.radaee.pdf.Document;

import java.util.ArrayList;

/**
 * Shows one page at a time, each in a CustomPDFPageView, and carries the reader's commands (ink,
 * notes, selection and highlights, search) to the page shown.
 */
public class PDFViewPager extends ViewPager {
	/**
	 * Both refs are shared by every page view the adapter creates.
	 */
	private final PageRef ref = new PageRef();
	private final PageRef renderRef = new PageRef();
	private final SearchCursor finder = new SearchCursor();
	private Document document;
	private PdfPageListener listener;
	private PageOverlay overlay;
	private PageInfo currentFind;
	private ArrayList<PageInfo> findResults;
	private boolean inkMode;
	private boolean noteMode;
	private boolean selectMode;

	public PDFViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagerReaderListener(PdfPageListener listener) {
		this.listener = listener;
	}

	/** Shows the document's pages fitted as fitMode says (CustomPDFPageView), starting at page. */
	public void open(Document doc, final int fitMode, int page) {
		document = doc;
		overlay = new PageOverlay(doc);
		setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// With no document the adapter has no pages, so nothing is built after close.
				return document == null ? 0 : document.GetPageCount();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				CustomPDFPageView view = new CustomPDFPageView(getContext());
				view.setDocument(ref, renderRef, document, position, fitMode);
				// New pages take the current search mark and mode, so they match the pages already
				// shown.
				view.setSelection(currentFind, overlay);
				view.setListener(listener);
				view.setMode(mode());
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				((CustomPDFPageView) object).releaseResources();
				container.removeView((View) object);
			}
		});
		setCurrentItem(page, false);
	}

	public void close() {
		setAdapter(null);
		document = null;
		inkMode = noteMode = selectMode = false;
	}

	private CustomPDFPageView current() {
		for (int i = 0; i < getChildCount(); i++) {
			CustomPDFPageView view = (CustomPDFPageView) getChildAt(i);
			// Only pages the pager has built are children, so this is null when the current page
			// has no view yet.
			if (view.getPageIndex() == getCurrentItem()) return view;
		}
		return null;
	}

	private int mode() {
		// Ink wins over note, and note over select.
		return inkMode ? CustomPDFPageView.MODE_INK : noteMode ? CustomPDFPageView.MODE_NOTE
				: selectMode ? CustomPDFPageView.MODE_SCROLL : CustomPDFPageView.MODE_IDLE;
	}

	private void applyMode() {
		for (int i = 0; i < getChildCount(); i++) {
			((CustomPDFPageView) getChildAt(i)).setMode(mode());
			getChildAt(i).invalidate();
		}
	}

	public boolean getPDFInkMode() {
		return inkMode;
	}

	public boolean getPDFNote() {
		return noteMode;
	}

	public boolean getPDFSelectMode() {
		return selectMode;
	}

	/** Code 0 starts drawing ink on the page shown, code 1 adds the drawing to it. */
	public void toggleInk(int code) {
		CustomPDFPageView view = current();
		// Any code other than 0 ends ink mode.
		inkMode = code == 0;
		if (view != null) {
			view.setInkCode(code);
			view.invalidate();
		}
		applyMode();
	}

	public void toggleSelect() {
		selectMode = !selectMode;
		// Note and select exclude each other; turning one on turns the other off.
		noteMode = false;
		applyMode();
	}

	public void toggleNote() {
		noteMode = !noteMode;
		selectMode = false;
		applyMode();
	}

	public void endAnnotation() {
		noteMode = false;
		applyMode();
		refresh();
	}

	/** Renders the pages shown anew. */
	public void refresh() {
		for (int i = 0; i < getChildCount(); i++) {
			CustomPDFPageView view = (CustomPDFPageView) getChildAt(i);
			view.redrawPage();
			view.invalidate();
		}
	}

	public boolean canSave() {
		return document != null && document.CanSave();
	}

	public boolean save() {
		// A document must be open; canSave tells whether it can be written.
		return document.Save();
	}

	/** Highlights the text selected on the page shown; type is a markup code (TextSelection.markupColor). */
	public boolean addMarkup(int type) {
		CustomPDFPageView view = current();
		TextSelection selection = view == null || view.m_view == null ? null : view.m_view.getSelection();
		// False when there is no page view, no selection, or the markup is refused; the selection
		// is then kept.
		if (selection == null || !selection.addMarkup(TextSelection.markupColor(type))) return false;
		view.clearSelection();
		view.redrawPage();
		view.invalidate();
		return true;
	}

	public void goToPage(int page) {
		setCurrentItem(page);
	}

	public void findStart(String text, boolean matchCase, boolean wholeWord) {
		// The search starts from the page shown.
		finder.begin(document, getCurrentItem(), text, matchCase, wholeWord);
		// A null list makes the next find collect and report results anew.
		findResults = null;
	}

	/**
	 * The first call after findStart reports every match (null for none); each call then turns to the
	 * page of the next match in direction dir, or tells the listener there is none.
	 */
	public void find(int dir) {
		if (document == null) return;
		if (findResults == null) {
			findResults = finder.collectResults();
			// An empty result is reported as null.
			if (listener != null) listener.onSearchFinished(findResults.isEmpty() ? null : findResults);
		}
		int found = finder.step(dir);
		if (found < 0) found = finder.advanceMatch();
		// Only a positive result turns the page; zero or below ends the search with
		// onLoadingChanged(false).
		if (found > 0) setCurrentItem(finder.getPageIndex());
		else if (listener != null) listener.onLoadingChanged(false);
	}

	public void setCurrentFind(PageInfo info) {
		// Kept so that pages created later show the same mark.
		currentFind = info;
		for (int i = 0; i < getChildCount(); i++) {
			((CustomPDFPageView) getChildAt(i)).setSelection(info, overlay);
			getChildAt(i).invalidate();
		}
	}
}
