/*
 * Holds one open document's page views and a single bitmap the size of the view. open and
 * onSizeChanged both lay out the pages; until a positive size arrives there is no bitmap and
 * nothing is drawn. Each onDraw finds the visible range through the subclass's getPageAt, frees
 * renders that left it, renders the rest into the bitmap, and then draws selections and overlays
 * on the canvas. Drags, flings and jumps all move one Scroller, whose position is the shared
 * scroll state. close and reset free the renders of all pages and detach the callback.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.nornetro.android.app.model.PageInfo;
import com.radaee.pdf.BMP;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import java.util.ArrayList;

/**
 * Lays out and draws the pages of a document for a host View: the host hands on its size, drawing,
 * computeScroll and touches, and hears back through a PageCallback. Subclasses place the pages;
 * this class scrolls, flings, selects text and searches. Positions are content pixels, scrolled by
 * the scroller.
 */
public abstract class AbstractPageView {
	/**
	 * When onSingleTap returns false, the view itself scrolls to the tapped page; the result of
	 * onDoubleTap tells the gesture detector whether the double tap was handled.
	 */
	public interface PageCallback {
		void onPageIndexChanged(int pageIndex);
		boolean onSingleTap(float x, float y);
		boolean onDoubleTap(float x, float y);
		void onLongPress(float x, float y);
		void onSelectEnd(float x, float y);
		void onOpen();
		void onFound(boolean found);
		void onFindResults(ArrayList<PageInfo> results);
		/** The view needs drawing again. */
		void onLayoutChanged(boolean zoomed);
		void drawOverlay(Canvas canvas, PageView page);
		void drawSelection(Canvas canvas, int[] rects, int[] handles);
		void onSelectStart();
		void onClose();
	}

	/**
	 * Only MODE_SELECT changes touch handling here, by sending touches to text selection;
	 * MODE_NONE and MODE_INK both go to the gesture detector.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_SELECT = 2;
	public static final int MODE_INK = 3;

	protected Document document;
	protected PageView[] pages;
	protected PageCallback pageCallback;
	protected Scroller scroller;
	/**
	 * Prepares a page's render before it is drawn and releases it when the page leaves the view,
	 * is refreshed, or the view is reset.
	 */
	protected PageRef renderer = new PageRef();
	/**
	 * Made in onSizeChanged; while it is null onDraw returns at once.
	 */
	protected Bitmap bitmap;
	/**
	 * Wraps bitmap for the engine during each onDraw, between Create and Free.
	 */
	protected BMP bmpBuffer = new BMP();
	protected int backgroundColor;
	protected int viewWidth;
	protected int viewHeight;
	protected int contentWidth;
	protected int contentHeight;
	protected int pageGap;
	protected int edgeMargin;
	protected float minScale;
	protected float maxScale;
	protected float currentScale;
	/**
	 * The visible pages run from firstVisible up to, but not including, lastVisible; both are 0
	 * when nothing is visible.
	 */
	protected int firstVisible;
	protected int lastVisible;
	/**
	 * The page last reported through onPageIndexChanged; it is -1 before the first report and
	 * after reset.
	 */
	protected int lastPageIndex = -1;
	protected int mode = MODE_NONE;
	/** The scroll x when the current touch began. */
	protected int contentPos;
	private final GestureDetector gestures;
	private final SearchCursor finder = new SearchCursor();
	private ArrayList<PageInfo> findResults;
	private PageInfo currentFind;
	/**
	 * flung marks that the current gesture ended in a fling, so ACTION_UP does not snap again.
	 * flinging stays true until the scroller stops, and then computeScroll calls snapAfterFling
	 * once.
	 */
	private boolean flung;
	private boolean flinging;
	private float selectX;
	private float selectY;
	/**
	 * The page where the current selection drag began; while it is negative, moves are ignored.
	 */
	private int selectPage = -1;

	protected AbstractPageView(Context context) {
		scroller = new Scroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops any fling or animated scroll so the finger takes over from where the
				// content is now.
				scroller.forceFinished(true);
				contentPos = scroller.getCurrX();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx and dy are how far the finger moved back since the last event, so adding them
				// moves the content along with the finger.
				scrollTo(scroller.getCurrX() + (int) dx, scroller.getCurrY() + (int) dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// The detector can pass a null first event; with no drag distance to measure, the
				// fling is ignored.
				if (e1 == null) return false;
				flung = true;
				flinging = AbstractPageView.this.onFling(e2.getX() - e1.getX(), e2.getY() - e1.getY(), vx, vy);
				// A subclass that declines the fling is snapped at once; otherwise the snap waits
				// until the scroller stops.
				if (!flinging) snapScrollTo(scroller.getCurrX(), scroller.getCurrY());
				notifyLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// The callback gets the tap first; the view scrolls to the tapped page only when
				// there is no callback or it returns false.
				if (pageCallback == null || !pageCallback.onSingleTap(e.getX(), e.getY())) scrollToPageAt(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return pageCallback != null && pageCallback.onDoubleTap(e.getX(), e.getY());
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (pageCallback != null) pageCallback.onLongPress(e.getX(), e.getY());
			}
		});
	}

	/** How far the content may be dragged past its ends. */
	public void setEdgeMargin(int margin) {
		edgeMargin = margin;
	}

	public void open(Document document, int pageGap, int backgroundColor, PageCallback callback) {
		this.document = document;
		this.pageGap = pageGap;
		this.backgroundColor = backgroundColor;
		this.pageCallback = callback;
		layoutPages();
		if (callback != null) callback.onOpen();
	}

	public void close() {
		// The callback is kept aside because reset clears pageCallback, yet onClose must still
		// reach it.
		PageCallback callback = pageCallback;
		reset();
		if (callback != null) callback.onClose();
	}

	public void reset() {
		if (pages != null) {
			for (PageView page : pages) {
				if (page != null) renderer.releasePage(page);
			}
		}
		finder.close();
		pages = null;
		document = null;
		pageCallback = null;
		findResults = null;
		currentFind = null;
		firstVisible = lastVisible = 0;
		lastPageIndex = -1;
		scroller.forceFinished(true);
		// This scroll notifies no one, since pageCallback is already null.
		scrollTo(0, 0);
	}

	public void onSizeChanged(int w, int h) {
		viewWidth = w;
		viewHeight = h;
		// A new bitmap is made only for a positive size that differs from the current one; a zero
		// size keeps the old bitmap.
		if (w > 0 && h > 0 && (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h))
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The page in view is taken before relayout and jumped to afterwards, so a resize such as
		// a rotation keeps the same page centered.
		int page = lastPageIndex;
		layoutPages();
		if (page >= 0) jumpToPage(page);
	}

	protected abstract void layoutPages();

	protected abstract int getPageAt(int x, int y);

	public void computeScroll() {
		// While the scroller is moving, each call asks for another draw; once it stops after a
		// fling, the subclass snaps a single time.
		if (scroller.computeScrollOffset()) {
			notifyLayout();
		} else if (flinging) {
			flinging = false;
			snapAfterFling();
			notifyLayout();
		}
	}

	public void onDraw(Canvas canvas) {
		if (pages == null || bitmap == null) return;
		// Drawing clamps the scroll to the content, so a position pulled past an edge by
		// edgeMargin draws as the edge itself. For example, content 1000 wide in a view 400 wide
		// draws from x 0 to 600.
		int scrollX = Math.max(Math.min(scroller.getCurrX(), contentWidth - viewWidth), 0);
		int scrollY = Math.max(Math.min(scroller.getCurrY(), contentHeight - viewHeight), 0);
		updateVisiblePages();
		bitmap.eraseColor(backgroundColor);
		// Pages render into the engine buffer laid over the view bitmap; Free writes it back
		// before the canvas draws it.
		bmpBuffer.Create(bitmap);
		for (int i = firstVisible; i < lastVisible; i++) {
			renderer.preparePage(pages[i]);
			pages[i].drawToBmp(bmpBuffer, scrollX, scrollY);
			if (finder.getPageIndex() == i) finder.drawMatchesBmp(bmpBuffer, pages[i], scrollX, scrollY);
			if (currentFind != null && currentFind.getWidth() == i)
				finder.drawTextRangeBmp(bmpBuffer, pages[i], scrollX, scrollY, i, currentFind.getPageIndex(), currentFind.getCoords(), currentFind.getImagePath());
		}
		// Dark mode inverts only the page pixels, since selection marks and overlays are drawn on
		// the canvas afterwards.
		if (Global.dark_mode) bmpBuffer.Invert();
		bmpBuffer.Free(bitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);
		for (int i = firstVisible; pageCallback != null && i < lastVisible; i++) {
			int[] rects = pages[i].getSelectionRects(scrollX, scrollY);
			if (rects != null) pageCallback.drawSelection(canvas, rects, pages[i].getSelectionHandles(scrollX, scrollY));
			pageCallback.drawOverlay(canvas, pages[i]);
		}
	}

	/**
	 * Releases the renders of pages that left the view and reports the page in the middle of the view
	 * when it changes.
	 */
	protected void updateVisiblePages() {
		// The corner pages may come in reverse order, such as first 3 and last 2. They are swapped
		// to 2 and 3, and last then becomes 4, an exclusive end.
		int first = getPageAt(0, 0);
		int last = getPageAt(viewWidth - 1, viewHeight - 1);
		if (first > last) {
			int tmp = first;
			first = last;
			last = tmp;
		}
		last++;
		for (int i = firstVisible; i < lastVisible; i++) {
			// Renders are freed only for pages of the old range that fall outside the new one; a
			// negative first page frees the whole old range and leaves nothing to draw.
			if (first < 0 || i < first || i >= last) renderer.releasePage(pages[i]);
		}
		firstVisible = Math.max(first, 0);
		lastVisible = first < 0 ? 0 : last;
		// The reported page is the one under the view's center, which is -1 when getPageAt finds
		// none there.
		int middle = getPageAt(viewWidth / 2, viewHeight / 2);
		if (middle != lastPageIndex) {
			lastPageIndex = middle;
			if (pageCallback != null) pageCallback.onPageIndexChanged(middle);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// No touches are taken before open or after reset.
		if (pages == null) return false;
		if (mode == MODE_SELECT) return onSelectTouch(event);
		// flung is cleared at the start of each gesture and set by onFling during this same
		// ACTION_UP. The detector must therefore run before the check below, so that only a drag
		// ending without a fling is snapped.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) flung = false;
		gestures.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP && !flung) {
			snapScrollTo(scroller.getCurrX(), scroller.getCurrY());
			notifyLayout();
		}
		return true;
	}

	private boolean onSelectTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A new press drops any earlier selection on every page and anchors the new one at the
			// press point.
			clearSelection();
			selectX = x;
			selectY = y;
			selectPage = getPageAt((int) x, (int) y);
			if (pageCallback != null) pageCallback.onSelectStart();
		} else if (selectPage >= 0 && (event.getActionMasked() == MotionEvent.ACTION_MOVE || event.getActionMasked() == MotionEvent.ACTION_UP)) {
			// The selection grows only on the page where it began, from the anchor to the finger.
			pages[selectPage].setSelection(selectX, selectY, x, y, scroller.getCurrX(), scroller.getCurrY());
			if (event.getActionMasked() == MotionEvent.ACTION_UP && pageCallback != null) pageCallback.onSelectEnd(x, y);
		}
		notifyLayout();
		return true;
	}

	/** A free fling within the content; subclasses turn pages instead. */
	protected boolean onFling(float dx, float dy, float velocityX, float velocityY) {
		// Velocities are negated because the scroll position moves against the finger. The range
		// is 0 to content minus view, or 0 when the content is smaller; content 3000 wide in a
		// view 1000 wide may fling from 0 to 2000.
		scroller.fling(scroller.getCurrX(), scroller.getCurrY(), (int) -velocityX, (int) -velocityY,
				0, Math.max(contentWidth - viewWidth, 0), 0, Math.max(contentHeight - viewHeight, 0));
		return true;
	}

	/**
	 * Hooks for subclasses to settle the position after a drag or fling; here they do nothing.
	 */
	protected void snapScrollTo(int scrollX, int scrollY) {
	}

	protected void snapAfterFling() {
	}

	/** Called for a tap the callback did not take. */
	protected void scrollToPageAt(float x, float y) {
	}

	/** Shows the page in the middle of the view at once. */
	public void jumpToPage(int pageIndex) {
		if (pages == null || pageIndex < 0 || pageIndex >= pages.length) return;
		PageView page = pages[pageIndex];
		// The page is centered: a page at offset 2000, 800 wide, in a view 1000 wide gives x =
		// 2000 + (800 - 1000) / 2 = 1900, which scrollTo then clamps.
		scrollTo(page.getOffsetX() + (page.getPageWidthPx() - viewWidth) / 2, page.getOffsetY() + (page.getPageHeightPx() - viewHeight) / 2);
	}

	/** Scrolls the page to the middle of the view. */
	public void scrollToPageIndex(int pageIndex) {
		if (pages == null || pageIndex < 0 || pageIndex >= pages.length) return;
		PageView page = pages[pageIndex];
		int x = page.getOffsetX() + (page.getPageWidthPx() - viewWidth) / 2;
		int y = page.getOffsetY() + (page.getPageHeightPx() - viewHeight) / 2;
		// Animated over the scroller's default duration, with computeScroll driving the steps.
		scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), x - scroller.getCurrX(), y - scroller.getCurrY());
		notifyLayout();
	}

	private void scrollTo(int x, int y) {
		// The position may pass each end by edgeMargin; for content smaller than the view it stays
		// between -edgeMargin and edgeMargin.
		x = Math.max(Math.min(x, Math.max(contentWidth - viewWidth, 0) + edgeMargin), -edgeMargin);
		y = Math.max(Math.min(y, Math.max(contentHeight - viewHeight, 0) + edgeMargin), -edgeMargin);
		// A zero-length scroll followed at once by computeScrollOffset moves the scroller to the
		// target now, so getCurrX and getCurrY report it without waiting for computeScroll.
		scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), x - scroller.getCurrX(), y - scroller.getCurrY(), 0);
		scroller.computeScrollOffset();
		notifyLayout();
	}

	/**
	 * The vertical extents of the content and the view.
	 */
	protected int getScrollRange() {
		return contentHeight;
	}

	protected int getViewRange() {
		return viewHeight;
	}

	private void notifyLayout() {
		if (pageCallback != null) pageCallback.onLayoutChanged(false);
	}

	public int getScrollX() {
		return scroller.getCurrX();
	}

	public int getScrollY() {
		return scroller.getCurrY();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	/** The page view, its render prepared, or null. */
	public PageView getPageView(int pageIndex) {
		if (pages == null || pageIndex < 0 || pageIndex >= pages.length) return null;
		renderer.preparePage(pages[pageIndex]);
		return pages[pageIndex];
	}

	public PageView getPageViewAt(float x, float y) {
		// Without pages, -1 is passed, which getPageView turns into null.
		return getPageView(pages == null ? -1 : getPageAt((int) x, (int) y));
	}

	/** Drops the page's render so that it is drawn anew, with its new annotations. */
	public void refreshPage(int pageIndex) {
		if (pages == null || pageIndex < 0 || pageIndex >= pages.length) return;
		// Releasing is enough, because onDraw prepares the page again before drawing it.
		renderer.releasePage(pages[pageIndex]);
		notifyLayout();
	}

	public void refresh() {
		for (int i = 0; pages != null && i < pages.length; i++) refreshPage(i);
	}

	public String getSelectedText() {
		// Returns the selection of the first page, in page order, that has one.
		for (int i = 0; pages != null && i < pages.length; i++) {
			String text = pages[i].getSelectedText();
			if (text != null) return text;
		}
		return null;
	}

	public void clearSelection() {
		for (int i = 0; pages != null && i < pages.length; i++) pages[i].clearSelection();
		notifyLayout();
	}

	/** Highlights the selected text in color; returns the page it is on, or -1. */
	public int addMarkup(int color) {
		for (int i = 0; pages != null && i < pages.length; i++) {
			// Only the first page whose selection accepts the markup is changed and redrawn.
			PageSelection selection = pages[i].selection;
			if (selection != null && selection.addMarkup(color)) {
				refreshPage(i);
				return i;
			}
		}
		return -1;
	}

	public void findStart(String text, boolean matchCase, boolean wholeWord) {
		// The search starts from the page in view, or from page 0 before any page has been
		// reported; clearing findResults makes the next find collect and report results again.
		finder.begin(document, Math.max(lastPageIndex, 0), text, matchCase, wholeWord);
		findResults = null;
	}

	/**
	 * The first call after findStart reports every match; each call goes to the next match in
	 * direction dir (1 forward, -1 back) and reports whether there was one.
	 */
	public void find(int dir) {
		if (document == null) return;
		if (findResults == null) {
			findResults = finder.collectResults();
			if (pageCallback != null) pageCallback.onFindResults(findResults);
		}
		// A negative step result falls back to advanceMatch. A positive final result scrolls to
		// the finder's page, and onFound hears whether it was positive, so 0 neither scrolls nor
		// counts as found.
		int found = finder.step(dir);
		if (found < 0) found = finder.advanceMatch();
		if (found > 0) scrollToPageIndex(finder.getPageIndex());
		if (pageCallback != null) pageCallback.onFound(found > 0);
	}

	/** Marks a chosen search result on its page. */
	public void setCurrentFind(PageInfo info) {
		currentFind = info;
		notifyLayout();
	}
}
