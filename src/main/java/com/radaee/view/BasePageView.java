/*
 * Draws a document's pages by scrolling the view over a content area that subclasses lay out.
 * setDocument builds one PageTiles per page and calls layoutPages, and onSizeChanged records the
 * view size, makes a view-sized bitmap and lays out again. Each draw paints the visible pages
 * through the shared PageRef into that bitmap, clears the tiles of the others, and tells the
 * callback when the page at the centre changes. Drags scroll directly, flings run on the Scroller,
 * and a lift without a handled fling calls snapToPage.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.radaee.pdf.BMP;
import com.radaee.pdf.Document;

/**
 * A View showing a document's pages as PageTiles; subclasses place the pages (layoutPages), find the
 * page at a point, and decide where a fling or a page jump ends.
 */
public abstract class BasePageView extends View {
	protected Document document;
	protected DocumentCallback callback;
	/**
	 * Null until setDocument and again after resetState; onDraw and scrollToPage do nothing while
	 * it is null.
	 */
	protected PageTiles[] pages;
	protected Scroller scroller;
	protected PageRef ref = new PageRef();
	protected int viewWidth;
	protected int viewHeight;
	protected int contentWidth;
	protected int contentHeight;
	protected int pageGap = 10;
	protected float zoom;
	protected float minZoom;
	protected float maxZoom;
	protected float zoomRatio = 3;
	/** Zoomed past this many times the fit zoom, pages are kept as tile grids. */
	protected float zoomThreshold = 1.5f;
	protected float maxPageWidth;
	private final GestureDetector gestures;
	private Bitmap bitmap;
	/**
	 * Reset to -1 so that the first draw after a new document always reports its centre page.
	 */
	private int currentPage = -1;

	public BasePageView(Context context) {
		super(context);
		scroller = new Scroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				scrollBy((int) dx, (int) dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// Without the down event, the drag distance passed to fling cannot be computed.
				if (e1 == null) return false;
				boolean handled = fling(getScrollX(), getScrollY(), e2.getX() - e1.getX(), e2.getY() - e1.getY(), vx, vy);
				invalidate();
				return handled;
			}
		});
	}

	public void setDocument(Document doc, DocumentCallback dc) {
		resetState();
		document = doc;
		callback = dc;
		int count = doc.GetPageCount();
		pages = new PageTiles[count];
		maxPageWidth = doc.GetPagesMaxSize()[0];
		// The tile side is the longer view side, but at least 256; for a 1080x1920 view it is
		// 1920, and before the first size change it is 256.
		int tile = Math.max(Math.max(viewWidth, viewHeight), 256);
		for (int i = 0; i < count; i++) pages[i] = new PageTiles(doc, i, tile, tile, Bitmap.Config.ARGB_8888);
		layoutPages();
		invalidate();
	}

	public void resetState() {
		// Each page's tiles are handed back through ref before the array is dropped.
		for (int i = 0; pages != null && i < pages.length; i++) {
			pages[i].clearTiles(ref);
			pages[i].recycleAllRenderTiles(ref);
		}
		pages = null;
		zoom = 0;
		currentPage = -1;
		scroller.forceFinished(true);
		scrollTo(0, 0);
	}

	public abstract void layoutPages();

	public abstract int getPageAt(int x, int y);

	/** Flings freely within the content from (startX, startY); dx, dy are the drag. */
	public boolean fling(int startX, int startY, float dx, float dy, float velocityX, float velocityY) {
		// The velocities are negated because the scroll offset moves against the finger; Math.max
		// keeps the upper bound at 0 when the content is smaller than the view.
		scroller.fling(startX, startY, (int) -velocityX, (int) -velocityY, 0, Math.max(contentWidth - viewWidth, 0), 0, Math.max(contentHeight - viewHeight, 0));
		return true;
	}

	/** Called when a drag ends without a fling. */
	public void snapToPage() {
	}

	public void scrollToPage(int pageNo) {
		if (pages == null || pageNo < 0 || pageNo >= pages.length) return;
		prepareScroll();
		// The final position is set on the zero-length scroll from prepareScroll, so the next
		// computeScroll jumps there, leaving half the gap (5 px for a gap of 10) above and left of
		// the page.
		scroller.setFinalX(pages[pageNo].getLeft() - pageGap / 2);
		scroller.setFinalY(pages[pageNo].getTop() - pageGap / 2);
		invalidate();
	}

	/** Stops any scroll so that a new final position is reached from where the view is now. */
	protected void prepareScroll() {
		scroller.forceFinished(true);
		// A zero-length scroll from the current offset gives setFinalX and setFinalY a running
		// scroll to change.
		scroller.startScroll(getScrollX(), getScrollY(), 0, 0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// A zero size leaves no bitmap, and onDraw then skips drawing.
		bitmap = w > 0 && h > 0 ? Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) : null;
		layoutPages();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// Invalidating again keeps the animation going until the Scroller finishes.
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A new touch stops any running fling or jump.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) scroller.forceFinished(true);
		if (!gestures.onTouchEvent(event) && event.getActionMasked() == MotionEvent.ACTION_UP) {
			snapToPage();
			invalidate();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pages == null || bitmap == null) return;
		int sx = getScrollX();
		int sy = getScrollY();
		// Areas that no page covers keep this fill.
		bitmap.eraseColor(0xFFCCCCCC);
		BMP bmp = new BMP();
		bmp.Create(bitmap);
		for (PageTiles page : pages) {
			// A page is drawn only when both visibility checks return 0; any other page has its
			// tiles cleared.
			if (page.getWidth() > 0 && page.checkRowVisible(sy, viewHeight) == 0 && page.checkColVisible(sx, viewWidth) == 0) {
				page.buildTiles(ref, false);
				page.buildRegionFromBitmap(ref, bmp, sx, sy);
			} else {
				page.clearTiles(ref);
			}
		}
		bmp.Free(bitmap);
		// The canvas is already shifted by the scroll, so drawing at (sx, sy) puts the bitmap over
		// the visible area.
		canvas.drawBitmap(bitmap, sx, sy, null);
		int page = getPageAt(viewWidth / 2, viewHeight / 2);
		if (page >= 0 && page != currentPage) {
			currentPage = page;
			if (callback != null) callback.onPageChanged(page);
		}
	}
}
