/*
 * Lays out a PDF document as one horizontal row of spreads, each showing two neighbouring pages
 * side by side or one page alone, and handles hit-testing, page jumps, snapping and flings over
 * that row. layoutPages fills the PageView array and a matching PageSpan array in content pixels.
 * getPageAt, scrollToPageIndex, snapScrollTo and onFling all search that span array, so each
 * layout change or resize must be followed by layoutPages before they are used. setPageLayout
 * replaces the pairing flags and lays out again at once. With snapToPage set, the view opens
 * scrolled to the right end of the content.
 */
package com.radaee.view;

import android.content.Context;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

/**
 * PDF viewer with two-page facing/spread layout.
 */
public class FacingPageView extends AbstractPageView {
    private boolean[] firstPageFlags;
    /**
     * Indexed by spread number, not page number: entry j says whether spread j pairs two pages. A
     * null array, or a spread past its length, pairs pages. Even then, a lone last page forms a
     * single-page spread.
     */
    private boolean[] pairingFlags;
    /**
     * One span per spread, in increasing content-x order with no gaps, since each span starts
     * where the previous one ends; rebuilt whole on every layout.
     */
    private PageSpan[] pageSpans;
    /**
     * Besides choosing the snap and fling rules, makes open and the first sizing scroll to the
     * right end of the content.
     */
    private boolean snapToPage = false;
    private boolean centerSpread = false;

    public FacingPageView(Context context) {
        super(context);
    }

    /**
     * The arrays are kept by reference and read on each layout. Layout runs at once and the
     * callback fires even when layoutPages returned early because the view has no size yet.
     */
    public void setPageLayout(boolean[] firstFlags, boolean[] pairFlags, boolean snapToPage, boolean centerSpread) {
        this.firstPageFlags = firstFlags;
        this.pairingFlags = pairFlags;
        this.snapToPage = snapToPage;
        this.centerSpread = centerSpread;
        layoutPages();
        if (pageCallback != null) {
            pageCallback.onLayoutChanged(false);
        }
    }

    @Override
    public void open(Document document, int pageGap, int backgroundColor, PageCallback callback) {
        super.open(document, pageGap, backgroundColor, callback);
        // Moves the scroller's target to contentWidth, the right end of the content, then updates
        // its current position.
        if (snapToPage) {
            scroller.setFinalX(contentWidth);
            scroller.computeScrollOffset();
        }
    }

    @Override
    public void onSizeChanged(int w, int h) {
        // Read before the base call updates the view size, so it is true only when the view had no
        // size yet. Later resizes keep the current position.
        boolean snapScrollNeeded = snapToPage && (viewWidth <= 0 || viewHeight <= 0);
        super.onSizeChanged(w, h);
        if (snapScrollNeeded) {
            scroller.setFinalX(contentWidth);
            scroller.computeScrollOffset();
        }
    }

    @Override
    public void jumpToPage(int pageIndex) {
        scrollToPageIndex(pageIndex);
    }

    @Override
    protected void layoutPages() {
        // Layout needs a document and a view larger than one gap in both directions, or the fit
        // scale would be zero or negative. An early return leaves pages and pageSpans as they
        // were.
        if (document == null || viewWidth <= pageGap || viewHeight <= pageGap) return;
        final int pageCount = document.GetPageCount();
        document.GetPagesMaxSize();
        // The page array is reused across layouts, so existing PageView objects survive and only
        // missing entries are created below.
        if (pages == null) {
            pages = new PageView[pageCount];
        }
        float totalWidth = 0;
        float totalHeight = 0;
        float value;
        // pass 1: calculate intended page width
        int spreadCount = 0;
        // Walks the pages with the same grouping as pass 2 to find the widest spread and tallest
        // page in PDF units, and to count spreads. Example: 5 pages with null flags give spreads
        // (0,1), (2,3), (4), so spreadCount is 3.
        for (int i = 0; i < pageCount; ) {
            if ((pairingFlags == null || spreadCount >= pairingFlags.length || pairingFlags[spreadCount]) && i < pageCount - 1) {
                float spreadWidth = document.GetPageWidth(i) + document.GetPageWidth(i + 1);
                if (totalWidth < spreadWidth) totalWidth = spreadWidth;
                value = document.GetPageHeight(i);
                if (totalHeight < value)
                    totalHeight = value;
                value = document.GetPageHeight(i + 1);
                if (totalHeight < value)
                    totalHeight = value;
                i += 2;
            } else {
                value = document.GetPageWidth(i);
                if (totalWidth < value)
                    totalWidth = value;
                value = document.GetPageHeight(i);
                if (totalHeight < value)
                    totalHeight = value;
                i++;
            }
            spreadCount++;
        }
        // Calculate intended zoom level
        minScale = (viewWidth - pageGap) / totalWidth;
        // One scale fits the widest spread to the width, the other fits the tallest page to the
        // height, and the smaller wins. Example: view 1000x600, gap 20, totals 1200x800 give
        // 980/1200 ≈ 0.817 and 580/800 = 0.725, so minScale is 0.725.
        float minScaleY = (viewHeight - pageGap) / totalHeight;
        // choose the less one to fit the whole page
        if (minScale > minScaleY)
            minScale = minScaleY;
        maxScale = minScale * Global.zoomLevel;
        // Keeps an earlier zoom when it still lies within [minScale, maxScale].
        if (currentScale < minScale)
            currentScale = minScale;
        if (currentScale > maxScale)
            currentScale = maxScale;
        contentHeight = (int) (currentScale * totalHeight) + pageGap;
        // Content is never shorter than the view, so pages can be centred vertically in it.
        if (contentHeight < viewHeight)
            contentHeight = viewHeight;
        // pass 2: layout pages
        pageSpans = new PageSpan[spreadCount];
        int totalOffsetX = 0;
        // i is the first page of spread j. It advances by 2 or 1 under the same test as pass 1, so
        // exactly spreadCount spans are filled.
        for (int i = 0, j = 0; j < spreadCount; j++) {
            int spanWidth;
            PageSpan pageSpan = new PageSpan();
            if ((pairingFlags == null || j >= pairingFlags.length || pairingFlags[j]) && i < pageCount - 1) {
                int spreadWidth = (int) ((document.GetPageWidth(i) + document.GetPageWidth(i + 1)) * currentScale);
                // A spread narrower than the view gets a span one view wide, so each small spread
                // fills one screen. Wider spreads get their width plus one gap. Example: gap 20
                // and view 1000 give span 1000 for a 700px spread and 1220 for a 1200px spread.
                if (spreadWidth + pageGap < viewWidth)
                    spanWidth = viewWidth;
                else
                    spanWidth = spreadWidth + pageGap;
                pageSpan.pageIndex = i;
                pageSpan.pairIndex = i + 1;
                pageSpan.start = totalOffsetX;
                pageSpan.end = totalOffsetX + spanWidth;
                if (pages[i] == null)
                    pages[i] = new PageView(document, i);
                if (pages[i + 1] == null)
                    pages[i + 1] = new PageView(document, i + 1);
                // The pair is centred horizontally in its span, and the right page starts at the
                // left page's right edge. With centerSpread both pages sit at the top gap;
                // otherwise each is centred vertically by its own height.
                if (centerSpread) {
                    pages[i].updateViewport(totalOffsetX + (spanWidth - spreadWidth) / 2, pageGap / 2, currentScale);
                    pages[i + 1].updateViewport(pages[i].getOffsetX() + pages[i].getPageWidthPx(), pageGap / 2, currentScale);
                } else {
                    pages[i].updateViewport(totalOffsetX + (spanWidth - spreadWidth) / 2, (int) (contentHeight - document.GetPageHeight(i) * currentScale) / 2, currentScale);
                    pages[i + 1].updateViewport(pages[i].getOffsetX() + pages[i].getPageWidthPx(), (int) (contentHeight - document.GetPageHeight(i + 1) * currentScale) / 2, currentScale);
                }
                i += 2;
            } else {
                int spreadWidth = (int) (document.GetPageWidth(i) * currentScale);
                if (spreadWidth + pageGap < viewWidth)
                    spanWidth = viewWidth;
                else
                    spanWidth = spreadWidth + pageGap;
                pageSpan.pageIndex = i;
                pageSpan.pairIndex = -1;
                pageSpan.start = totalOffsetX;
                pageSpan.end = totalOffsetX + spanWidth;
                if (pages[i] == null)
                    pages[i] = new PageView(document, i);
                if (centerSpread) {
                    // A single page in the first spread is pushed to the right edge of its span
                    // and one in the last spread to the left edge, so it sits next to the
                    // neighbouring spread. Other single pages are centred.
                    if (j == 0) {
                        pages[i].updateViewport(totalOffsetX + spanWidth - spreadWidth, (int) (contentHeight - document.GetPageHeight(i) * currentScale) / 2, currentScale);
                    } else if (j == spreadCount - 1) {
                        pages[i].updateViewport(totalOffsetX, (int) (contentHeight - document.GetPageHeight(i) * currentScale) / 2, currentScale);
                    } else {
                        pages[i].updateViewport(totalOffsetX + (spanWidth - spreadWidth) / 2, (int) (contentHeight - document.GetPageHeight(i) * currentScale) / 2, currentScale);
                    }
                } else {
                    if (j == 0) {
                        pages[i].updateViewport(totalOffsetX + spanWidth - spreadWidth, (int) (contentHeight - document.GetPageHeight(i) * currentScale) / 2, currentScale);
                    } else if (j == spreadCount - 1) {
                        pages[i].updateViewport(totalOffsetX, (int) (contentHeight - document.GetPageHeight(i) * currentScale) / 2, currentScale);
                    } else {
                        pages[i].updateViewport(totalOffsetX + (spanWidth - spreadWidth) / 2, (int) (contentHeight - document.GetPageHeight(i) * currentScale) / 2, currentScale);
                    }
                }
                i++;
            }
            totalOffsetX += spanWidth;
            pageSpans[j] = pageSpan;
        }
        // contentWidth is the sum of all span widths.
        contentWidth = totalOffsetX;
    }

    @Override
    protected int getPageAt(int x, int y) {
        // x is a view coordinate, and adding the scroll offset turns it into content x before the
        // span binary search. Inside a pair, a point right of the left page's right edge belongs
        // to the right page.
        if (pages == null || pages.length <= 0) return -1;

        int low = 0;
        int high = pageSpans.length - 1;
        x += scroller.getCurrX(); // adjust x-position to content-position

        // Spans are sorted by increasing start in both branches.
        if (!snapToPage) {
            while (low <= high) {
                int mid = (low + high) >> 1;
                PageSpan pageSpan = pageSpans[mid];
                if (x < pageSpan.start) {
                    high = mid - 1;
                } else if (x > pageSpan.end) {
                    low = mid + 1;
                } else {
                    PageView page = pages[pageSpan.pageIndex];
                    if (pageSpan.pairIndex >= 0 && x > page.getOffsetX() + page.getPageWidthPx()) {
                        return pageSpan.pairIndex;
                    }
                    return pageSpan.pageIndex;
                }
            }
        } else {
            while (low <= high) {
                int mid = (low + high) >> 1;
                PageSpan pageSpan = pageSpans[mid];
                if (x < pageSpan.start) {
                    high = mid - 1;
                } else if (x > pageSpan.end) {
                    low = mid + 1;
                } else {
                    PageView page = pages[pageSpan.pageIndex];
                    if (pageSpan.pairIndex >= 0 && x > page.getOffsetX() + page.getPageWidthPx()) {
                        return pageSpan.pairIndex;
                    }
                    return pageSpan.pageIndex;
                }
            }
        }
        // The search ran off an end: high < 0 means x lies before the first span, so page 0;
        // otherwise x lies past the last span, so the last page.
        if (high < 0) return 0;
        return pages.length - 1;
    }

    @Override
    public void scrollToPageIndex(int pageIndex) {
        if (pages == null || document == null || viewWidth <= 0 || viewHeight <= 0)
            return;
        for (int i = 0; i < pageSpans.length; i++) {
            PageSpan pageSpan = pageSpans[i];
            if (pageIndex == pageSpan.pageIndex || pageIndex == pageSpan.pairIndex) {
                // Centres the span in the view: start + (span width - viewWidth) / 2. Example:
                // span 1000..2220 with view 1000 gives 1000 + 220/2 = 1110. For a span one view
                // wide this is just start. Only horizontal scroll changes, and an index found in
                // no span leaves the scroll as it is.
                int newScrollX = pageSpans[i].start + (pageSpans[i].end - pageSpans[i].start - viewWidth) / 2;
                int scrollX = scroller.getCurrX();
                int scrollY = scroller.getCurrY();
                scroller.startScroll(scrollX, scrollY, newScrollX - scrollX, 0);
                break;
            }
        }
    }

    @Override
    protected void snapScrollTo(int scrollX, int scrollY) {
        // Finds the first span ending after scrollX. If the view's left edge lies within the last
        // view width of that span, the view snaps to whichever edge is nearer. Example: end 2000,
        // view 1000, scrollX 1300: 700 > 500, so the move is -300 to 1000, aligning the span's end
        // with the view's right edge. At scrollX 1700 the move is +300 to 2000, the next span's
        // start. The last span always aligns to its end. Earlier inside a wide span, nothing
        // moves.
        if (snapToPage) {
            for (int i = 0; i < pageSpans.length; i++) {
                PageSpan pageSpan = pageSpans[i];
                if (scrollX >= pageSpan.end) continue;
                if (scrollX > pageSpan.end - viewWidth) {
                    if (pageSpan.end - scrollX > viewWidth / 2) {
                        scroller.startScroll(scrollX, scrollY, pageSpan.end - scrollX - viewWidth, 0);
                    } else {
                        if (i < pageSpans.length - 1) {
                            scroller.startScroll(scrollX, scrollY, pageSpan.end - scrollX, 0);
                        } else {
                            scroller.startScroll(scrollX, scrollY, pageSpan.end - scrollX - viewWidth, 0);
                        }
                    }
                    break;
                } else {
                    break;
                }
            }
        } else {
            for (int i = 0; i < pageSpans.length; i++) {
                PageSpan pageSpan = pageSpans[i];
                if (scrollX < pageSpan.end) {
                    if (scrollX > pageSpan.end - viewWidth) {
                        if (pageSpan.end - scrollX > viewWidth / 2) {
                            scroller.startScroll(scrollX, scrollY, pageSpan.end - scrollX - viewWidth, 0);
                        } else {
                            if (i < pageSpans.length - 1) {
                                scroller.startScroll(scrollX, scrollY, pageSpan.end - scrollX, 0);
                            } else {
                                scroller.startScroll(scrollX, scrollY, pageSpan.end - scrollX - viewWidth, 0);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void snapAfterFling() {
        // Snaps from where the fling will end, not from where it is now.
        snapScrollTo(scroller.getFinalX(), scroller.getFinalY());
    }

    @Override
    protected boolean onFling(float x, float y, float velocityX, float velocityY) {
        boolean changed = false;

        // When the scroll range fits in the view range, a fling moves by one spread; otherwise it
        // becomes a free fling limited to one span.
        if (getScrollRange() <= getViewRange()) {
            // Flings that are more vertical than horizontal are ignored.
            if (Math.abs(velocityX) < (velocityY < 0 ? -velocityY : velocityY))
                return false;
            // x is the gesture's horizontal travel. Travel under a quarter of the view width, or
            // horizontal speed under half the view width, is ignored.
            if (x < viewWidth >> 2 && x > -(viewWidth >> 2))
                return false;

            if (Math.abs(velocityX) < viewWidth >> 1 && Math.abs(velocityX) > -(viewWidth >> 1))
                return false;
            int scrollX = scroller.getCurrX();
            int scrollY = scroller.getCurrY();

            // Clamps the start position into the content so the computed deltas land on real
            // spans.
            if (viewWidth + scrollX > contentWidth)
                scrollX = contentWidth - viewWidth;
            if (scrollX < 0)
                scrollX = 0;
            if (viewHeight + scrollY > contentHeight)
                scrollY = contentHeight - viewHeight;
            if (scrollY < 0)
                scrollY = 0;

            // The span holding contentPos decides the target. With snapToPage, positive x aligns
            // the next span's end with the view's right edge, or goes back to 0 from the last
            // span, and negative x moves to the current span's end. Without it, positive x goes
            // back to the previous span's end-aligned position and negative x moves forward to the
            // current span's end. On the last or first span, the current span's end-aligned
            // position is used instead.
            for (int i = 0; i < pageSpans.length; i++) {
                PageSpan pageSpan = pageSpans[i];
                if (contentPos < pageSpan.start || contentPos >= pageSpan.end)
                    continue;
                if (snapToPage) {
                    if (x > 0) {
                        if (i < pageSpans.length - 1) {
                            scroller.startScroll(scrollX, scrollY, pageSpans[i + 1].end - viewWidth - scrollX, 0);
                        } else {
                            scroller.startScroll(scrollX, scrollY, -scrollX, 0);
                        }
                    } else {
                        if (i > 0) {
                            scroller.startScroll(scrollX, scrollY, pageSpan.end - scrollX, 0);
                        } else {
                            scroller.startScroll(scrollX, scrollY, pageSpans[i].end - viewWidth - scrollX, 0);
                        }
                    }
                } else {
                    if (x > 0) {
                        if (i > 0) {
                            scroller.startScroll(scrollX, scrollY, pageSpans[i - 1].end - viewWidth - scrollX, 0);
                        } else {
                            scroller.startScroll(scrollX, scrollY, -scrollX, 0);
                        }
                    } else {
                        if (i < pageSpans.length - 1) {
                            scroller.startScroll(scrollX, scrollY, pageSpan.end - scrollX, 0);
                        } else {
                            scroller.startScroll(scrollX, scrollY, pageSpans[i].end - viewWidth - scrollX, 0);
                        }
                    }
                }
                return true;
            }
        } else if (pages != null && mode != MODE_INK) {
            // Passed to Scroller.fling as velocities, scaled by half of Global.fling_dis and
            // negated so the content follows the finger.
            int dstX = (int) (-velocityX * Global.fling_dis / 2);
            int dstY = (int) (-velocityY * Global.fling_dis / 2);

            int startX = 0;
            int endY = contentHeight - viewHeight;
            int endX = contentWidth - viewWidth;

            // The horizontal limits are narrowed to span i so the fling stays inside that spread.
            // i starts as lastPageIndex. In landscape with Global.def_view 6 it becomes (page + 1)
            // / 2 when that spread pairs pages; for example page 5 gives span 3.
            int i = lastPageIndex;
            if (Global.def_view == 6 && (viewWidth > viewHeight)) {
                if (pairingFlags == null || pairingFlags[(lastPageIndex + 1) / 2])
                    i = (lastPageIndex + 1) / 2;
            }
            if (i < pageSpans.length) {
                startX = pageSpans[i].start;
                endX = pageSpans[i].end - viewWidth;
            }

            scroller.fling(scroller.getCurrX(), scroller.getCurrY(), dstX, dstY, startX, endX, 0, endY);
            changed = true;
        }
        return changed;
    }

    /**
     * pageIndex is the left or only page and pairIndex the right page, or -1. start and end are
     * content-x pixels, and end equals the next span's start.
     */
    class PageSpan {
        int pageIndex;
        int pairIndex;
        int start;
        int end;
    }
}
