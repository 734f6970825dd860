/*
 * Stacks all pages in one vertical column, each centered horizontally at a zoom that fits the
 * widest page across the view, and maps a vertical position back to a page index. layoutPages must
 * run before getPageAt, since the search relies on the page tops it sets.
 */
package com.radaee.view;

import android.content.Context;

public class VerticalPageView extends BasePageView {
    @Override
    public void layoutPages() {
        if (viewWidth > 0 && viewHeight > 0) {
            if (document != null && pages != null) {
                int pageCount = document.GetPageCount();
                // minZoom fits maxPageWidth into the view width less one pageGap; the zoom is then
                // clamped to [minZoom, minZoom * zoomRatio].
                minZoom = (viewWidth - pageGap) / maxPageWidth;
                maxZoom = minZoom * zoomRatio;
                if (zoom < minZoom) {
                    zoom = minZoom;
                }
                if (zoom > maxZoom) {
                    zoom = maxZoom;
                }
                boolean high_quality = false;
                if ((zoom / minZoom) > zoomThreshold) {
                    high_quality = true;
                }
                // Pages start half a gap down, and each next page sits one pageGap below the
                // previous; contentHeight drops the trailing half gap so both ends keep half a
                // gap. Centering example: maxPageWidth 600 at zoom 1, pageGap 20 and a 500-wide
                // page give left (600 + 20 - 500) / 2 = 60.
                int offset = pageGap >> 1;
                contentWidth = (int) (maxPageWidth * zoom);
                contentHeight = 0;
                for (int i = 0; i < pageCount; i++) {
                    int page_width = (int) (document.GetPageWidth(i) * zoom);
                    int page_height = (int) (document.GetPageHeight(i) * zoom);
                    int left = (int) (maxPageWidth * zoom) + pageGap - page_width;
                    left >>= 1;
                    PageTiles page = pages[i];
                    page.updateLayout(left, offset, zoom, high_quality); // 依次更新布局
                    offset = offset + pageGap + page_height; // 计算出下一页的offset
                }
                contentHeight = offset - (pageGap >> 1);
            }
        }
    }


    public VerticalPageView(Context context) {
        super(context);
    }

    @Override
    public int getPageAt(int x, int y) {
        int cur = 0;
        if (pages == null) {
            cur = -1;
        } else {
            int y1 = getScrollY() + y;
            int first = 0;
            int last = pages.length - 1;
            // Positions above the first page's top map to page 0 and positions below the last
            // page's top map to the last page; only points between are searched.
            if (y1 < pages[first].getTop()) {
                cur = first;
            } else {
                if (y1 > pages[last].getTop()) {
                    cur = last;
                } else {
                    int index = 0;
                    PageTiles page = null;
                    while (first <= last) {
                        index = (first + last) >> 1;
                        page = pages[index];
                        // A code of -1 moves the search to earlier pages and 1 to later ones; any
                        // other code is a hit, returned only if the page has a nonzero size. If no
                        // page reports a hit, the search returns -1.
                        int code = page.checkRowVisible(y1, pageGap >> 1);
                        switch (code) {
                            case -1:
                                last = index - 1;
                                break;
                            case 1:
                                first = index + 1;
                                break;
                            default:
                                if (page.getWidth() > 0 && page.getHeight() > 0) return index;
                                return -1;
                        }
                    }
                    return -1;
                }

            }
        }
        return cur;
    }
}
