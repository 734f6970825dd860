/*
 * Shows every page of a document in one strip, either left to right, right to left with the last
 * page leftmost, or top to bottom, scaled so the tallest (or widest) page fits the view. Taps,
 * flings, snaps and scrollToPage all scroll so that one page is centred. layoutPages places the
 * PageView objects; getPageAt binary-searches their offsets, and the scroll, visibility and
 * drawing methods rely on it. cur_page marks the selected page, which onDraw fills with
 * Global.selColor. A PageChangeListener hears about pages chosen by a tap.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

public class PageStripView extends AbstractPageView {
	public interface PageChangeListener{
		void onPageRequested(int pageIndex);
	}
	// 0: horizontal, 2: horizontal with reversed page order, otherwise vertical
	private int layout_mode = 0;
	/**
	 * Selected page, highlighted in onDraw; reset() sets it back to 0.
	 */
	private int cur_page = 0;
	private Paint paint = new Paint();
	private PageChangeListener pageListener;

	public PageStripView(Context context) {
		super(context);

        this.setEdgeMargin(5);
	}

    @Override
    public void open(Document document, int pageGap, int backgroundColor, PageCallback pageCallback) {
        super.open(document, pageGap, backgroundColor, pageCallback);

        paint.setStyle(Paint.Style.FILL);
        // In mode 2, page 0 sits at the right end, so the view opens scrolled there.
        if (layout_mode == 2) {
            scroller.setFinalX(contentWidth);
            scroller.computeScrollOffset();
        }
    }

    @Override
    public void reset() {
        super.reset();
        // The listener is dropped here, so it must be set again after the view is reset.
        pageListener = null;
        cur_page = 0;
    }

    @Override
    public void onSizeChanged(int w, int h) {
        // Read before the base call updates the view size, so it is true only when the view had no
        // size yet.
        boolean snapScrollNeeded = (layout_mode == 2) && (viewWidth <= 0 || viewHeight <= 0);
        super.onSizeChanged(w, h);
        if (snapScrollNeeded) {
            scroller.setFinalX(contentWidth);
            scroller.computeScrollOffset();
        }
    }

    public void setPageChangeListener(PageChangeListener listener) {
		pageListener = listener;
	}

	public void setLayoutMode(int mode)
	{
		// Layout reruns only when the mode really changes and pages already exist. Before the
		// first layout, only the field changes, and the next layoutPages picks it up.
		if(layout_mode != mode){
			layout_mode = mode;
			if(pages != null){
				layoutPages();
				if (pageCallback != null) {
					pageCallback.onLayoutChanged(false);
				}
			}
		}
	}

	public int getLayoutMode() {
		return layout_mode;
	}

	@Override
	protected void layoutPages() {
		if (document == null || viewWidth <= pageGap || viewHeight <= pageGap) return;
		int page_cnt = document.GetPageCount();
		float[] maxSize = document.GetPagesMaxSize();
		// The scale fits the tallest page to the view height minus one gap, and zoom returns to
		// that minimum on every layout. Half a view of space at each end lets the first and last
		// pages be centred. Example: view 1000, gap 10, two 400px pages: offsets 500 and 910, and
		// contentWidth is 1320 + 500 = 1820.
		if(layout_mode == 0){
			minScale = (viewHeight - pageGap) / maxSize[1];
			maxScale = minScale * Global.zoomLevel;
			currentScale = minScale;
			if(pages == null)
				pages = new PageView[page_cnt];
			int cur_x = viewWidth / 2;
			int cur_y = pageGap / 2;
			// contentHeight becomes the tallest page's pixel height, with no gap added.
			contentWidth = contentHeight = 0;
			for(int i = 0; i < page_cnt; i++){
				if(pages[i] == null) pages[i] = new PageView(document, i);
				pages[i].updateViewport(cur_x, cur_y, currentScale);
				cur_x += pages[i].getPageWidthPx() + pageGap;
				if(contentHeight < pages[i].getPageHeightPx()) contentHeight = pages[i].getPageHeightPx(); //record the highest page
			}
			contentWidth = cur_x + viewWidth / 2;
		}else if (layout_mode == 2){
			minScale = (viewHeight - pageGap) / maxSize[1];
			maxScale = minScale * Global.zoomLevel;
			currentScale = minScale;
			if(pages == null)
				pages = new PageView[page_cnt];
			int cur_x = viewWidth / 2;
			int cur_y = pageGap / 2;
			contentWidth = contentHeight = 0;
			// Same as mode 0, but placing from the last page, so x offsets fall as the page index
			// rises. The mode-2 search in getPageAt depends on this order.
			for(int i = page_cnt - 1; i >= 0; i--){
				if(pages[i] == null)
					pages[i] = new PageView(document, i);
				pages[i].updateViewport(cur_x, cur_y, currentScale);
				cur_x += pages[i].getPageWidthPx() + pageGap;
				if(contentHeight < pages[i].getPageHeightPx())
					contentHeight = pages[i].getPageHeightPx(); //record the highest page
			}
			contentWidth = cur_x + viewWidth / 2;
		}else{
			// The vertical strip fits the widest page to the width. Half a view height pads each
			// end, and contentWidth is the widest page.
			minScale = (viewWidth - pageGap) / maxSize[0];
			maxScale = minScale * Global.zoomLevel;
			currentScale = minScale;
			if(pages == null)
				pages = new PageView[page_cnt];
			int cur_x = pageGap / 2;
			int cur_y = viewHeight / 2;
			contentWidth = contentHeight = 0;
			for(int i = 0; i < page_cnt; i++){
				if(pages[i] == null) pages[i] = new PageView(document, i);
				pages[i].updateViewport(cur_x, cur_y, currentScale);
				cur_y += pages[i].getPageHeightPx() + pageGap;
				if(contentWidth < pages[i].getPageWidthPx()) contentWidth = pages[i].getPageWidthPx(); //record the widest page
			}
			contentHeight = cur_y + viewHeight / 2;
		}
	}

	@Override
	protected int getPageAt(int x, int y)
	{
		if(pages == null || pages.length <= 0)
			return -1;
		// Each page's hit range is widened by half a gap on both sides, so points in gaps still
		// belong to a page. Outside every page, the result is 0 before page 0 and the last index
		// otherwise.
		if(layout_mode == 0){
			int h = pages.length - 1;
			int l = 0;
			int mid;
			x += scroller.getCurrX();
			int gap = pageGap >> 1;
			while(l <= h){
				mid = (l + h) >> 1;
				PageView p = pages[mid];
				if(x < p.getOffsetX() - gap) h = mid - 1;
				else if(x > p.getOffsetX() + p.getPageWidthPx() + gap) l = mid + 1;
				else return mid;
			}
			if(h < 0) return 0;
			else return pages.length - 1;
		}else if(layout_mode == 2){
			// Offsets fall as the index rises, so the comparisons are swapped. A point right of
			// page 0 ends with h < 0 and gives 0; a point left of every page gives the last page,
			// which is leftmost.
			int h = pages.length - 1;
			int l = 0;
			int mid;
			x += scroller.getCurrX();
			int gap = pageGap >> 1;
			while(l <= h){
				mid = (l + h) >> 1;
				PageView p = pages[mid];
				if(x < p.getOffsetX() - gap) l = mid + 1;
				else if(x > p.getOffsetX() + p.getPageWidthPx() + gap) h = mid - 1;
				else return mid;
			}
			if(h < 0) return 0;
			else return pages.length - 1;
		}else{
			int h = pages.length - 1;
			int l = 0;
			int mid;
			y += scroller.getCurrY();
			int gap = pageGap >> 1;
			while(l <= h){
				mid = (l + h) >> 1;
				PageView p = pages[mid];
				if(y < p.getOffsetY() - gap) h = mid - 1;
				else if(y > p.getOffsetY() + p.getPageHeightPx() + gap) l = mid + 1;
				else return mid;
			}
			if(h < 0) return 0;
			else return pages.length - 1;
		}
	}

	@Override
	protected boolean onFling(float dx, float dy, float vx, float vy)
	{
		if(pages == null) return false;

		// The fling end is projected as the current position minus velocity times half of
		// Global.fling_dis. The first page in index order reached by that point is centred over
		// 3000 ms, or the last page if none is reached. In mode 0 that page's right edge lies past
		// the point; in mode 2 its left edge lies before it.
		int startX = scroller.getCurrX();
		int startY = scroller.getCurrY();
		int endX = (int)(startX - vx * Global.fling_dis / 2);
		int endY = (int)(startY - vy * Global.fling_dis / 2);
		if(layout_mode == 0){
			int i = 0;
			for(; i < pages.length; i++){
				if(endX < pages[i].viewX + pages[i].pageWidthPx){
					endX = pages[i].viewX + pages[i].pageWidthPx / 2 - viewWidth / 2 - scroller.getCurrX();
					scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), endX, 0, 3000);
					break;
				}
			}if(i == pages.length){
				i--;
				endX = pages[i].viewX + pages[i].pageWidthPx / 2 - viewWidth / 2 - scroller.getCurrX();
				scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), endX, 0, 3000);
			}
		}else if(layout_mode == 2){
			int i = 0;
			for(; i < pages.length; i++){
				if(endX > pages[i].viewX){
					endX = pages[i].viewX + pages[i].pageWidthPx / 2 - viewWidth / 2 - scroller.getCurrX();
					scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), endX, 0, 3000);
					break;
				}
			}if(i == pages.length){
				i--;
				endX = pages[i].viewX + pages[i].pageWidthPx / 2 - viewWidth / 2 - scroller.getCurrX();
				scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), endX, 0, 3000);
			}
		}else{
			int i = 0;
			for(; i < pages.length; i++){
				if(endY < pages[i].viewY + pages[i].pageHeightPx){
					endY = pages[i].viewY + pages[i].pageHeightPx / 2 - viewHeight / 2 - scroller.getCurrY();
					scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, endY, 3000);
					break;
				}
			}if(i == pages.length){
				i--;
				endY = pages[i].viewY + pages[i].pageHeightPx / 2 - viewHeight / 2 - scroller.getCurrY();
				scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, endY, 3000);
			}
		}
		return true;
	}

	@Override
	protected void snapScrollTo(int scrollX, int scrollY)
	{
		// Snaps to whichever page is under the view centre, measured from the passed position
		// scrollX/scrollY.
		int i = getPageAt(viewWidth / 2, viewHeight / 2);
		if(layout_mode == 0 || layout_mode == 2){
			// The target centres the page: offset + width / 2 - viewWidth / 2. Example: a page at
			// 1320, 400 wide, in a 1000 view gives 1020.
			int x = pages[i].viewX + pages[i].pageWidthPx / 2 - viewWidth / 2;
			scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), x - scrollX, 0, 1000);
		}else{
			int y = pages[i].viewY + pages[i].pageHeightPx / 2 - viewHeight / 2;
			scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, y - scrollY, 1000);
		}
	}
	@Override
	protected void scrollToPageAt(float pos_x, float pos_y)
	{
		if(document == null || pages == null) return;
		// A tapped page becomes cur_page and the listener hears about it before the 1000 ms
		// centring scroll starts. i is then reused to hold the scroll delta.
		int i = getPageAt((int)pos_x, (int)pos_y);
		cur_page = i;
		if(pageListener != null)
			pageListener.onPageRequested(cur_page);
		if(layout_mode == 0 || layout_mode == 2){
			i = pages[i].viewX + pages[i].pageWidthPx / 2 - viewWidth / 2;
			i -= scroller.getCurrX();
			scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), i, 0, 1000);
		}else{
			i = pages[i].viewY + pages[i].pageHeightPx / 2 - viewHeight / 2;
			i -= scroller.getCurrY();
			scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, i, 1000);
		}
		if (pageCallback != null) {
			pageCallback.onLayoutChanged(false);
		}
	}

	public void scrollToPage(int page_no){
		if(pages != null){
			// Out-of-range page numbers are clamped, not rejected. Unlike a tap, this does not
			// notify the page listener, and page_no is reused as the scroll delta.
			if(page_no < 0) page_no = 0;
			if(page_no >= pages.length) page_no = pages.length - 1;
			cur_page = page_no;
			if(layout_mode == 0 || layout_mode == 2)
			{
				page_no = pages[page_no].viewX + pages[page_no].pageWidthPx / 2 - viewWidth / 2;
				page_no -= scroller.getCurrX();
				scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), page_no, 0, 1000);
			}
			else
			{
				page_no = pages[page_no].viewY + pages[page_no].pageHeightPx / 2 - viewHeight / 2;
				page_no -= scroller.getCurrY();
				scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, page_no, 1000);
			}
			if (pageCallback != null) {
				pageCallback.onLayoutChanged(false);
			}
		}
	}
	@Override
	protected void updateVisiblePages(){
		int last_first = firstVisible;
		int last_last = lastVisible;
		// The visible range runs from the page at the top-left corner to the one at the
		// bottom-right. In mode 2 the top-left page has the higher index, so the two are swapped.
		// last is made exclusive.
		int first = getPageAt(0, 0);
		int last = getPageAt(viewWidth, viewHeight);
		int i;
		if(first >= 0 && last >= 0){
			if(first > last){
				int tmp = first;
				first = last;
				last = tmp;
			}
			last++;
			// release pages that are no longer visible
			if(last_first < first){
				int end = first > last_last ? last_last : first;
				for(i = last_first; i < end; i++)
					renderer.releasePage(pages[i]);
			}
			if(last_last > last){
				int start = last < last_first ? last_first : last;
				for(i = start; i < last_last; i++)
					renderer.releasePage(pages[i]);
			}
		}else{
			for(i = last_first; i < last_last; i++)
				renderer.releasePage(pages[i]);
		}
		firstVisible = first;
		lastVisible = last;
		// The page under a point a quarter of the way into the view is reported as the current
		// page, and only when it changes.
		int mid_page = getPageAt(viewWidth / 4, viewHeight / 4);
		if(pageCallback != null && mid_page != lastPageIndex) {
			lastPageIndex = mid_page;
			pageCallback.onPageIndexChanged(lastPageIndex);
		}
	}
	@Override
	public void onDraw(Canvas canvas) {
		if (pages != null) {
			paint.setColor(Global.selColor);
			int scroll_x = scroller.getCurrX();
			int scroll_y = scroller.getCurrY();
			// The scroll position is clamped into the content for drawing. When it was out of
			// range, the scroller's target is moved so it stops inside.
			if (scroll_x > contentWidth - viewWidth)
				scroll_x = contentWidth - viewWidth;
			if (scroll_x < 0)
				scroll_x = 0;
			if (scroll_y > contentHeight - viewHeight)
				scroll_y = contentHeight - viewHeight;
			if (scroll_y < 0)
				scroll_y = 0;
			if (scroll_x != scroller.getCurrX()) {
				scroller.setFinalX(scroll_x);
			}
			if (scroll_y != scroller.getCurrY()) {
				scroller.setFinalY(scroll_y);
			}

			updateVisiblePages();
			int i = firstVisible;
			int end = lastVisible;
			// Every visible page is drawn into one offscreen bitmap through bmpBuffer, inverted in
			// dark mode, and then put on the canvas in a single call.
			bitmap.eraseColor(backgroundColor);
			bmpBuffer.Create(bitmap);
			for (; i < end; i++) {
				PageView page = pages[i];
				renderer.preparePage(page);
				page.drawToBmp(bmpBuffer, scroll_x, scroll_y);
			}
			if (Global.dark_mode)
				bmpBuffer.Invert();
			bmpBuffer.Free(bitmap);
			canvas.drawBitmap(bitmap, 0, 0, null);

			if(pages != null && cur_page >= 0 && cur_page < pages.length)
			{
				// The selected page is filled with Global.selColor over the page bitmap. Overlays
				// for the visible pages are drawn after it, and only when cur_page is in range.
				int cur_x = pages[cur_page].fromViewX(scroller.getCurrX());
				int cur_y = pages[cur_page].fromViewY(scroller.getCurrY());

				canvas.drawRect(cur_x, cur_y, cur_x + pages[cur_page].getPageWidthPx(), cur_y + pages[cur_page].getPageHeightPx(), paint );

				if (pageCallback != null) {
					for (i = firstVisible; i < end; i++) {
						pageCallback.drawOverlay(canvas, pages[i]);
					}
				}
			}
		}
	}

}
