/*
 * Lays out a document's pages along one horizontal strip of ranges, each holding a single page or
 * a side-by-side pair and never narrower than the view, and steers flings and drags so the view
 * settles on range boundaries. setPageFlags stores the pairing flags, reading direction and
 * vertical alignment, then calls layoutPages. That call rebuilds pageRanges, contentWidth,
 * contentHeight and the zoom, and positions every page; fling, snapToPage, getPageAt,
 * findRangeIndex and scrollToPage all read the resulting pageRanges. In reversed mode ranges and
 * pages are mirrored across contentWidth while the array keeps document order, so the searches
 * flip their comparisons.
 */
package com.radaee.view;

import android.content.Context;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

public class PageFlingView extends BasePageView {
    /**
     * One slot of the strip in content pixels, with end - start at least viewWidth; findRangeIndex
     * treats end as exclusive and getPageAt treats it as inclusive. firstPage is the page drawn on
     * the left, and secondPage is the right-hand page of a pair or -1 for a single page.
     */
    private class PageRange {
        int start;
        int end;
        int firstPage;
        int secondPage;

    }

    /**
     * Ranges in document order, rebuilt by each layout; while null, fling returns false and
     * getPageAt returns -1.
     */
    private PageRange[] pageRanges;
    /**
     * Read only when the view is taller than wide. Entry k decides whether range k, not page k,
     * joins two pages; a null array or a missing entry keeps pages single.
     */
    private boolean[] pairFlags;
    /**
     * Read only when the view is at least as wide as tall. Entry k set to false forces range k to
     * one page; true, a missing entry or a null array lets it pair.
     */
    private boolean[] singleFlags;
    /**
     * True mirrors the strip so range 0 sits at the right end and later pages extend leftward.
     */
    private boolean reversed = false;
    /**
     * Limits the jump to the right end to the first reversed layout; resetState clears it.
     */
    private boolean finalXApplied = false;
    /**
     * True places every page's top pageGap / 2 below the content top; false centers each page
     * vertically within contentHeight.
     */
    private boolean alignTop = true;

    public PageFlingView(Context context) {
        super(context);
    }

    @Override
    public void setDocument(final Document doc, DocumentCallback dc) {
        super.setDocument(doc, dc);
    }

    // 根据滚动距离计算动画时长
    private void animateScroll(int startX, int startY, int dx, int dy) {
        // Each axis contributes 1000 per full view width or height travelled, and the two combine
        // as a hypotenuse, so the duration depends only on distance. Example: dx = viewWidth with
        // dy = 0 gives 1000, and dx = -viewWidth / 2 gives 500. The divisions are done in int
        // before widening to float.
        float xVelocity = dx * 1000 / viewWidth;
        float yVelocity = dy * 1000 / viewHeight;
        int duration = (int) Global.sqrtf(xVelocity * xVelocity + yVelocity * yVelocity);
        scroller.startScroll(startX, startY, dx, dy, duration);
    }

    /**
     * Converts a fling into one animated scroll that ends inside a range or on a range boundary,
     * at most one range away; returns false only when no layout exists. The target's Y follows the
     * fling, except when the target runs off range 0's side of the strip, where only X moves.
     */
    @Override
    public boolean fling(int startX, int startY, float dx, float dy, float velocityX, float velocityY) {    // 给出滚动方向，计算出终点位置
        boolean handled = false;
        if (pageRanges != null) {
            // Projected travel is velocity times Global.fling_speed; it is subtracted, so a
            // rightward or downward fling lowers the scroll offset.
            float x_offset = velocityX * Global.fling_speed;
            float y_offset = velocityY * Global.fling_speed;

            int curXOffset = getScrollX();
            int curYOffset = getScrollY();
            int finalXOffset = curXOffset - (int) x_offset;
            int finalYOffset = curYOffset - (int) y_offset;

            // Clamp the target into the scrollable area; upper bounds go first, so content no
            // larger than the view clamps to 0.
            if (finalXOffset > contentWidth - viewWidth) {
                finalXOffset = contentWidth - viewWidth;
            }
            if (finalXOffset < 0) {
                finalXOffset = 0;
            }
            if (finalYOffset > contentHeight - viewHeight) {
                finalYOffset = contentHeight - viewHeight;
            }
            if (finalYOffset < 0) {
                finalYOffset = 0;
            }

            // Ranges holding the current and the projected left edge of the view; -1 or
            // pageRanges.length stand for beyond either end of the strip.
            int curRangeIndex = findRangeIndex(curXOffset);  // 初始值
            int nextRangeIndex = findRangeIndex(finalXOffset);  // 滑动到的位置

            // Example: a fling from range 2 whose target lands in range 5 is handled as a move to
            // range 3.
            if (nextRangeIndex > curRangeIndex) {   // 目标限制在相邻的区域
                nextRangeIndex = curRangeIndex + 1;
            }
            if (nextRangeIndex < curRangeIndex) {
                nextRangeIndex = curRangeIndex - 1;
            }
            // 完全确定好了滚动到的区域


            scroller.abortAnimation();
            scroller.forceFinished(true);

            // A lower index lies further right here, so each case mirrors the normal branch; end
            // is still each range's right edge and start its left edge.
            if (reversed) {
                if (curRangeIndex > nextRangeIndex) {       // scroll-->向右移动  range-->向左移动
                    // Past range 0 at the right: go to the rightmost position, pageRanges[0].end -
                    // viewWidth, since range 0 ends at contentWidth; Y stays.
                    if (nextRangeIndex < 0) {
                        animateScroll(curXOffset, curYOffset, pageRanges[0].end - viewWidth - curXOffset, 0);
                    } else {
                        PageRange curRange = pageRanges[curRangeIndex];
                        // Two-step rule: if the view has not yet reached the current range's right
                        // end, finish revealing it. Only from there does a fling align the view's
                        // left edge with the start of the range on the right.
                        if (curXOffset < curRange.end - viewWidth) {
                            animateScroll(curXOffset, curYOffset, curRange.end - viewWidth - curXOffset, finalYOffset - curYOffset);
                        } else {
                            animateScroll(curXOffset, curYOffset, pageRanges[nextRangeIndex].start - curXOffset, finalYOffset - curYOffset);
                        }
                    }
                } else if (curRangeIndex < nextRangeIndex) {
                    if (nextRangeIndex == pageRanges.length) {
                        animateScroll(curXOffset, curYOffset, -curXOffset, finalYOffset - curYOffset);
                    } else {
                        PageRange curRange = pageRanges[curRangeIndex];
                        // Leftward two-step rule: return to the current range's left edge first,
                        // and only from there align the view's right edge with the end of the
                        // range to the left.
                        if (curXOffset > curRange.start) {
                            animateScroll(curXOffset, curYOffset, curRange.start - curXOffset, finalYOffset - curYOffset);
                        } else {
                            animateScroll(curXOffset, curYOffset, pageRanges[nextRangeIndex].end - viewWidth - curXOffset, finalYOffset - curYOffset);
                        }
                    }
                } else {    // 仍在同一区域内
                    PageRange nextRange = pageRanges[nextRangeIndex];
                    // The projected view crosses the range's right end. Example: range ending at
                    // 3000, viewWidth 1000: a target of 2200 crosses by 200, under half a view, so
                    // it stops at 2000; a target of 2600 crosses by 600 and moves toward the range
                    // at the next lower index.
                    if (finalXOffset + viewWidth > nextRange.end) {
                        if (finalXOffset + (viewWidth >> 1) > nextRange.end) {
                            // 回到对应的页中
                            if (nextRangeIndex - 1 < 0) {
                                animateScroll(curXOffset, curYOffset, pageRanges[nextRangeIndex - 1 + 1].start - curXOffset, finalYOffset - curYOffset);
                            } else {
                                animateScroll(curXOffset, curYOffset, pageRanges[nextRangeIndex - 1].end - viewWidth - curXOffset, finalYOffset - curYOffset);
                            }
                        } else {
                            // 停在当前区域的末端
                            animateScroll(curXOffset, curYOffset, pageRanges[nextRangeIndex].end - viewWidth - curXOffset, finalYOffset - curYOffset);
                        }
                    } else {
                        animateScroll(curXOffset, curYOffset, finalXOffset - curXOffset, finalYOffset - curYOffset);
                    }
                }
            } else {
                if (curRangeIndex < nextRangeIndex) { // 移到了后一个区域
                    if (nextRangeIndex == pageRanges.length) {  // 超出了pageRanges的范围
                        // 移动到pageRanges[length-1]
                        animateScroll(curXOffset, curYOffset, pageRanges[nextRangeIndex - 1].end - viewWidth - curXOffset, finalYOffset - curYOffset);
                    } else {
                        PageRange curRange = pageRanges[curRangeIndex];
                        // Two-step rule: a fling first reveals the rest of the current range and
                        // only a further fling crosses over. Example: range [0, 1200), viewWidth
                        // 1000, scrollX 50 scrolls to 200; from 200 it scrolls to 1200, the next
                        // range's start.
                        if (curXOffset < curRange.end - viewWidth) {
                            animateScroll(curXOffset, curYOffset, curRange.end - viewWidth - curXOffset, finalYOffset - curYOffset);
                        } else {
                            animateScroll(curXOffset, curYOffset, pageRanges[nextRangeIndex].start - curXOffset, finalYOffset - curYOffset);
                        }
                    }
                } else if (curRangeIndex > nextRangeIndex) { // 移到了前一个区域
                    if (nextRangeIndex < 0) {
                        animateScroll(curXOffset, curYOffset, -curXOffset, 0);
                    } else {
                        PageRange curRange = pageRanges[curRangeIndex];
                        // Leftward two-step rule: return to the current range's start first, then
                        // align the view's right edge with the previous range's end.
                        if (curXOffset > curRange.start) {
                            animateScroll(curXOffset, curYOffset, curRange.start - curXOffset, finalYOffset - curYOffset);
                        } else {
                            animateScroll(curXOffset, curYOffset, pageRanges[nextRangeIndex].end - viewWidth - curXOffset, finalYOffset - curYOffset);
                        }
                    }
                } else {    // 仍在同一区域内
                    PageRange nextRange = pageRanges[nextRangeIndex];
                    // Same half-view rule as above. Example: range [0, 2000), viewWidth 1000: a
                    // target of 1200 overshoots by 200 and stops at 1000; a target of 1600
                    // overshoots by 600 and goes on to the next range's start at 2000.
                    if (finalXOffset + viewWidth > nextRange.end) {
                        if (finalXOffset + (viewWidth >> 1) > nextRange.end) {
                            // 跳到对应的页中
                            if (nextRangeIndex + 1 == pageRanges.length) {
                                animateScroll(curXOffset, curYOffset, pageRanges[nextRangeIndex + 1 - 1].end - viewWidth - curXOffset, finalYOffset - curYOffset);
                            } else {
                                animateScroll(curXOffset, curYOffset, pageRanges[nextRangeIndex + 1].start - curXOffset, finalYOffset - curYOffset);
                            }
                        } else {
                            // 停在当前区域的末端
                            animateScroll(curXOffset, curYOffset, pageRanges[nextRangeIndex].end - viewWidth - curXOffset, finalYOffset - curYOffset);
                        }
                    } else {
                        animateScroll(curXOffset, curYOffset, finalXOffset - curXOffset, finalYOffset - curYOffset);
                    }
                }

            }

            handled = true;
        }
        return handled;
    }

    // 测量各个瓦片 并确定页范围
    @Override
    public void layoutPages() {
        // Needs a document and both view sides larger than pageGap so the zoom numerators stay
        // positive; otherwise the previous layout stays in place.
        if (document != null && viewWidth > pageGap && viewHeight > pageGap) {
            int pageCount = document.GetPageCount();
            float max_w = 0;
            float max_h = 0;
            int cont_w = 0;
            boolean high_quality = false;

            int pageRangesIndex = 0;
            if (viewWidth > viewHeight) {
                cont_w = viewHeight;
            } else {
                cont_w = viewWidth;
            }
            // Taller-than-wide view: a range pairs pages only where pairFlags marks it, and never
            // when the page is the document's last. Example: pairFlags {false, true} with 4 pages
            // gives ranges {0}, {1, 2}, {3}.
            if (viewHeight > viewWidth) {
                // The first pass only measures and counts ranges. A pair contributes the sum of
                // its widths and the taller of its heights, so max_w is the widest range and max_h
                // the tallest page, in page units.
                for (int i = 0; i < pageCount; i++) { // 统计最大的页面尺寸
                    if (pairFlags != null && pageRangesIndex < pairFlags.length && pairFlags[pageRangesIndex] && i < pageCount - 1) {
                        float pw = document.GetPageWidth(i) + document.GetPageWidth(i + 1);
                        if (max_w < pw) max_w = pw;
                        float ph = document.GetPageHeight(i);
                        if (max_h < ph) max_h = ph;
                        ph = document.GetPageHeight(i + 1);
                        if (max_h < ph) max_h = ph;
                        i++;
                    } else {
                        float p = document.GetPageWidth(i);
                        if (max_w < p) max_w = p;
                        p = document.GetPageHeight(i);
                        if (max_h < p) max_h = p;
                    }
                    pageRangesIndex++;
                }
                // minZoom is the largest zoom at which the widest range fits the width and the
                // tallest page fits the height, each less one pageGap. Example: view 1080 by 1920,
                // pageGap 40, max_w 600, max_h 800 gives 1040 / 600 ≈ 1.73 against 1880 / 800 =
                // 2.35, so about 1.73.
                minZoom = (viewWidth - pageGap) / max_w;
                float zh = (viewHeight - pageGap) / max_h;
                if (minZoom > zh) minZoom = zh;
                // The current zoom survives a relayout but is clamped into [minZoom, minZoom *
                // zoomRatio]; above zoomThreshold times the minimum, pages are laid out with
                // high_quality set.
                maxZoom = minZoom * zoomRatio;
                if (zoom < minZoom) {
                    zoom = minZoom;
                }
                if (zoom > maxZoom) {
                    zoom = maxZoom;
                }
                if ((zoom / minZoom) > zoomThreshold) {
                    high_quality = true;
                }

                contentHeight = (int) (max_h * zoom) + pageGap; // 页顶部和底部各空半个pageGap
                if (contentHeight < viewHeight) {
                    contentHeight = viewHeight;
                }
                pageRanges = new PageRange[pageRangesIndex];
                pageRangesIndex = 0;    // 再次使用作为循环变量
                int offset = 0;
                for (int i = 0; i < pageCount; i++) {
                    PageRange pageRange = new PageRange();
                    if (pairFlags != null && pageRangesIndex < pairFlags.length && pairFlags[pageRangesIndex] && i < pageCount - 1) {
                        int pw = (int) ((document.GetPageWidth(i) + document.GetPageWidth(i + 1)) * zoom);
                        // A range is its pages' zoomed width plus one pageGap, but at least one
                        // view wide. Its pages are centered in it, the second flush against the
                        // first's right edge. Example: view width 1080, pageGap 40, pair width 700
                        // gives cont_w 1080 and the first page's left at offset + 190.
                        cont_w = pageGap + pw;
                        if (cont_w < viewWidth) {
                            cont_w = viewWidth;
                        }
                        pageRange.firstPage = i;
                        pageRange.secondPage = i + 1;
                        pageRange.start = offset;
                        pageRange.end = offset + cont_w;
                        if (alignTop) {
                            pages[i].updateLayout((cont_w - pw) / 2 + offset, pageGap / 2, zoom, high_quality);
                            pages[i + 1].updateLayout(pages[i].getLeft() + pages[i].getWidth(), pageGap / 2, zoom, high_quality);
                        } else {
                            pages[i].updateLayout((cont_w - pw) / 2 + offset, (int) (contentHeight - document.GetPageHeight(i) * zoom) / 2, zoom, high_quality);
                            pages[i + 1].updateLayout(pages[i].getLeft() + pages[i].getWidth(), (int) (contentHeight - document.GetPageHeight(i + 1) * zoom) / 2, zoom, high_quality);
                        }
                        i++;
                    } else {
                        int pw = (int) (document.GetPageWidth(i) * zoom);
                        cont_w = pageGap + pw;   // 右边距+左边距+页面宽度
                        if (cont_w < viewWidth) {
                            cont_w = viewWidth;
                        }
                        pageRange.firstPage = i;
                        pageRange.secondPage = -1;
                        pageRange.start = offset;
                        pageRange.end = offset + cont_w;
                        if (alignTop) {
                            pages[i].updateLayout((cont_w - pw) / 2 + offset, pageGap / 2, zoom, high_quality);
                        } else {
                            pages[i].updateLayout((cont_w - pw) / 2 + offset, (int) (contentHeight - document.GetPageHeight(i) * zoom) / 2, zoom, high_quality);
                        }
                    }
                    // Ranges abut, so each starts where the previous ended and contentWidth is the
                    // sum of the range widths.
                    offset += cont_w;
                    pageRanges[pageRangesIndex] = pageRange;
                    pageRangesIndex++;
                }
                contentWidth = offset;
            } else {
                // At least as wide as tall: the first page is always alone. After it, pages pair
                // unless singleFlags holds false for the range, and a leftover last page stays
                // single. Example: 6 pages with null singleFlags give {0}, {1, 2}, {3, 4}, {5}.
                for (int i = 0; i < pageCount; i++) { // 统计最大的页面尺寸 首页总是单页
                    if (singleFlags != null && pageRangesIndex < singleFlags.length && !singleFlags[pageRangesIndex] || i == 0) {
                        float p1 = document.GetPageWidth(i);
                        if (max_w < p1) max_w = p1;
                        p1 = document.GetPageHeight(i);
                        if (max_h < p1) max_h = p1;
                    } else {
                        // Reaching here means the flag test above failed, so this picks a single
                        // page only for the document's last page.
                        if (singleFlags != null && pageRangesIndex < singleFlags.length && !singleFlags[pageRangesIndex] || i >= pageCount - 1) {
                            float pw = document.GetPageWidth(i);
                            if (max_w < pw) max_w = pw;
                            float ph = document.GetPageHeight(i);
                            if (max_h < ph) max_h = ph;
                        } else {
                            float pw = document.GetPageWidth(i) + document.GetPageWidth(i + 1);
                            if (max_w < pw) max_w = pw;
                            float ph = document.GetPageHeight(i);
                            if (max_h < ph) max_h = ph;
                            ph = document.GetPageHeight(i + 1);
                            if (max_h < ph) max_h = ph;
                            i++;
                        }
                    }
                    pageRangesIndex++;
                }
                minZoom = (viewWidth - pageGap) / max_w;
                float zh = (viewHeight - pageGap) / max_h;
                if (minZoom > zh) minZoom = zh;
                maxZoom = minZoom * zoomRatio;
                if (zoom < minZoom) {
                    zoom = minZoom;
                }
                if (zoom > maxZoom) {
                    zoom = maxZoom;
                }
                if ((zoom / minZoom) > zoomThreshold) {
                    high_quality = true;
                }

                contentHeight = (int) (max_h * zoom) + pageGap; // 页顶部和底部各空半个pageGap
                if (contentHeight < viewHeight) {
                    contentHeight = viewHeight;
                }
                pageRanges = new PageRange[pageRangesIndex];
                pageRangesIndex = 0;    // 再次使用作为循环变量
                int offset = 0;
                for (int i = 0; i < pageCount; i++) {
                    PageRange pageRange = new PageRange();
                    if (singleFlags != null && pageRangesIndex < singleFlags.length && !singleFlags[pageRangesIndex] || i == 0) {
                        int pw = (int) (document.GetPageWidth(i) * zoom);
                        cont_w = pageGap + pw;
                        if (cont_w < viewWidth) {
                            cont_w = viewWidth;
                        }

                        pageRange.firstPage = i;
                        pageRange.secondPage = -1;
                        pageRange.start = offset;
                        pageRange.end = offset + cont_w;
                        if (alignTop) {
                            pages[i].updateLayout((cont_w - pw) / 2 + offset, pageGap / 2, zoom, high_quality);
                        } else {
                            pages[i].updateLayout((cont_w - pw) / 2 + offset, (int) (contentHeight - document.GetPageHeight(i) * zoom) / 2, zoom, high_quality);
                        }
                    } else {

                        if (singleFlags != null && pageRangesIndex < singleFlags.length && !singleFlags[pageRangesIndex] || i >= pageCount - 1) {
                            int pw = (int) (document.GetPageWidth(i) * zoom);
                            cont_w = pageGap + pw;   // 右边距+左边距+页面宽度
                            if (cont_w < viewWidth) {
                                cont_w = viewWidth;
                            }
                            pageRange.firstPage = i;
                            pageRange.secondPage = -1;
                            pageRange.start = offset;
                            pageRange.end = offset + cont_w;
                            if (alignTop) {
                                pages[i].updateLayout((cont_w - pw) / 2 + offset, pageGap / 2, zoom, high_quality);
                            } else {
                                pages[i].updateLayout((cont_w - pw) / 2 + offset, (int) (contentHeight - document.GetPageHeight(i) * zoom) / 2, zoom, high_quality);
                            }
                        } else {
                            int pw = (int) ((document.GetPageWidth(i) + document.GetPageWidth(i + 1)) * zoom);
                            cont_w = pageGap + pw;
                            if (cont_w < viewWidth) {
                                cont_w = viewWidth;
                            }
                            pageRange.firstPage = i;
                            pageRange.secondPage = i + 1;
                            pageRange.start = offset;
                            pageRange.end = offset + cont_w;
                            if (alignTop) {
                                pages[i].updateLayout((cont_w - pw) / 2 + offset, pageGap / 2, zoom, high_quality);
                                pages[i + 1].updateLayout(pages[i].getLeft() + pages[i].getWidth(), pageGap / 2, zoom, high_quality);
                            } else {
                                pages[i].updateLayout((cont_w - pw) / 2 + offset, (int) (contentHeight - document.GetPageHeight(i) * zoom) / 2, zoom, high_quality);
                                pages[i + 1].updateLayout(pages[i].getLeft() + pages[i].getWidth(), (int) (contentHeight - document.GetPageHeight(i + 1) * zoom) / 2, zoom, high_quality);
                            }
                            i++;
                        }
                    }
                    offset += cont_w;
                    pageRanges[pageRangesIndex] = pageRange;
                    pageRangesIndex++;
                }
                contentWidth = offset;
            }
            // Mirror across contentWidth: a range [s, e) becomes [contentWidth - e, contentWidth -
            // s), and each page's new left is contentWidth minus its old right edge. Example:
            // contentWidth 3000 turns range [0, 1080) into [1920, 3000). Array order stays
            // document order, so range 0 now sits at the right.
            if (reversed) {
                for (int i = 0; i < pageRangesIndex; i++) {
                    PageRange pageRange = pageRanges[i];
                    int start = pageRange.start;
                    pageRange.start = contentWidth - pageRange.end;
                    pageRange.end = contentWidth - start;
                    // Swapping keeps firstPage naming the page drawn on the left, which getPageAt
                    // compares against.
                    if (pageRange.secondPage >= 0) {    // 交换两页的顺序
                        int p = pageRange.firstPage;
                        pageRange.firstPage = pageRange.secondPage;
                        pageRange.secondPage = p;
                    }
                }
                for (int i = 0; i < pageCount; i++) {
                    PageTiles page = pages[i];
                    page.setLeft(contentWidth - (page.getLeft() + page.getWidth()));
                }
                // Only the first reversed layout moves the scroller to the right end, where range
                // 0 now lies; later layouts leave the position until resetState clears the flag.
                if (!finalXApplied) {
                    scroller.setFinalX(contentWidth - viewWidth);
                    finalXApplied = true;
                }
            }
        }

    }

    /**
     * Also re-arms the jump to the right end for the next reversed layout.
     */
    @Override
    public void resetState() {
        super.resetState();
        finalXApplied = false;
    }

    /**
     * Maps a view-relative x to a page by binary search over pageRanges in content coordinates;
     * only the horizontal position decides. Inside a pair, the second page is returned once x
     * passes the right edge of the left page. A point outside every range gives page 0 on range
     * 0's side and the last page index otherwise.
     */
    @Override
    public int getPageAt(int x, int y) {
        int cur = -1;
        if (pages != null && pages.length > 0) {
            if (pageRanges != null) {
                int index = 0;
                int first = 0;
                int last = pageRanges.length - 1;
                int x1 = getScrollX() + x;
                if (!reversed) {
                    while (first <= last) {
                        index = (first + last) >> 1;
                        PageRange pageRange = pageRanges[index];
                        if (x1 < pageRange.start) {
                            last = index - 1;
                        } else if (x1 > pageRange.end) {
                            first = index + 1;
                        } else {
                            PageTiles page = pages[pageRange.firstPage];
                            if (pageRange.secondPage >= 0) {
                                int xStart = page.getLeft();
                                if (x1 > xStart + page.getWidth()) {
                                    return pageRange.secondPage;
                                }
                            }
                            return pageRange.firstPage;
                        }
                    }
                    if (last < 0) {
                        cur = 0;
                    } else {
                        cur = pages.length - 1;
                    }
                } else {
                    while (first <= last) {
                        index = (first + last) >> 1;
                        PageRange pageRange = pageRanges[index];
                        if (x1 < pageRange.start) {
                            first = index + 1;
                        } else if (x1 > pageRange.end) {
                            last = index - 1;
                        } else {
                            PageTiles page = pages[pageRange.firstPage];
                            if (pageRange.secondPage >= 0) {
                                int xStart = page.getLeft();
                                if (x1 > xStart + page.getWidth()) {
                                    return pageRange.secondPage;
                                }
                            }
                            return pageRange.firstPage;
                        }
                    }
                    if (last < 0) {
                        cur = 0;
                    } else {
                        cur = pages.length - 1;
                    }
                }
            }
        }
        return cur;
    }

    /**
     * Binary search for the range whose [start, end) holds cur. A miss returns -1 on range 0's
     * side of the strip and pageRanges.length on the far side, which fling reads as running off
     * either end. Example: ranges [0, 1000) and [1000, 2500) map 1000 to 1 and 2500 to 2.
     */
    private int findRangeIndex(int cur) {   // 返回包含 cur 的区域下标
        int index = -1;
        if (pages != null && pages.length > 0) {
            if (pageRanges != null) {
                int first = 0;
                int last = pageRanges.length - 1;
                if (!reversed) {
                    while (first <= last) {
                        index = (first + last) >> 1;
                        PageRange pageRange = pageRanges[index];
                        if (cur < pageRange.start) {
                            last = index - 1;
                        } else if (cur >= pageRange.end) {
                            first = index + 1;
                        } else {
                            return index;
                        }
                    }
                    if (last < 0) {
                        index = -1; // 不在范围内
                    } else {
                        index = pageRanges.length;
                    }
                } else {
                    // In the mirrored strip higher indices lie further left, so the directions
                    // swap; a point right of range 0 ends with last < 0 and gives -1.
                    while (first <= last) {
                        index = (first + last) >> 1;
                        PageRange pageRange = pageRanges[index];
                        if (cur < pageRange.start) {
                            first = index + 1;
                        } else if (cur >= pageRange.end) {
                            last = index - 1;
                        } else {
                            return index;
                        }
                    }
                    if (last < 0) {
                        index = -1; // 不在范围内
                    } else {
                        index = pageRanges.length;
                    }
                }
            }
        }
        return index;
    }


    /**
     * Settles the view after a drag, using the range that holds its left edge. When the view fits
     * wholly inside that range nothing moves; otherwise it scrolls, with the Scroller's default
     * duration, to whichever side of the range end holds more than half the view. Any running
     * animation is stopped in both cases, and pageRanges must already be built.
     */
    @Override
    public void snapToPage() {
        int curX = getScrollX();
        int curY = getScrollY();
        if (reversed) {
            // Scanning from range 0 at the right, the first range whose start is at or left of
            // scrollX holds the view's left edge.
            for (int i = 0; i < pageRanges.length; i++) {
                PageRange pageRange = pageRanges[i];
                if (curX < pageRange.start) {
                    continue;
                } else {
                    scroller.abortAnimation();
                    scroller.forceFinished(true);
                    if (curX <= pageRange.end - viewWidth) {
                        return; // 说明页未翻到下一页
                    } else {
                        // 分两种情况：滑过了一半的页 或者 未到一半的页
                        if (pageRange.end - curX > viewWidth / 2) {
                            scroller.startScroll(curX, curY, pageRange.end - curX - viewWidth, 0);
                        } else {
                            // 最后一个区域时停在末端
                            if (i > 0) {
                                scroller.startScroll(curX, curY, pageRange.end - curX, 0);
                            } else {
                                scroller.startScroll(curX, curY, pageRange.end - curX - viewWidth, 0);
                            }
                        }
                    }
                    break;
                }
            }
        } else {
            for (int i = 0; i < pageRanges.length; i++) {
                PageRange pageRange = pageRanges[i];
                if (curX < pageRange.end) {
                    scroller.abortAnimation();
                    scroller.forceFinished(true);
                    if (curX <= pageRange.end - viewWidth) {
                        return; // 说明页未翻到下一页
                    } else {
                        // 分两种情况：滑过了一半的页 或者 未到一半的页
                        if (pageRange.end - curX > viewWidth / 2) {
                            // Example: range end 2000, viewWidth 1000: at scrollX 1300, 700 of the
                            // view remains inside, more than half, so it scrolls back to 1000; at
                            // scrollX 1600 only 400 remains and it scrolls on to 2000, the next
                            // range's start.
                            scroller.startScroll(curX, curY, pageRange.end - curX - viewWidth, 0);
                        } else {
                            // 最后一个区域时停在末端
                            if (i < pageRanges.length - 1) {
                                scroller.startScroll(curX, curY, pageRange.end - curX, 0);
                            } else {
                                scroller.startScroll(curX, curY, pageRange.end - curX - viewWidth, 0);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sets only the scroller's final X so the range holding pageNo is centered in the view; Y is
     * untouched, and when no range holds pageNo the final X stays. Example: range [1000, 2200)
     * with viewWidth 1000 gives 1000 + 100 = 1100. Because ranges are at least one view wide, the
     * result never lies left of the range start.
     */
    @Override
    public void scrollToPage(int pageNo) {
        if (pages != null) {
            if (document != null) {
                if (viewWidth > 0 && viewHeight > 0) {
                    prepareScroll();
                    for (int i = 0; i < pageRanges.length; i++) {
                        PageRange pageRange = pageRanges[i];
                        if (pageNo == pageRange.firstPage || pageNo == pageRange.secondPage) {
                            int offset = pageRanges[i].start + (pageRanges[i].end - pageRanges[i].start - viewWidth) / 2;
                            scroller.setFinalX(offset);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the pairing flags, direction and alignment and lays out again at once, whenever the
     * view size and document allow a layout. Both flag arrays are indexed by range, not by page.
     */
    public void setPageFlags(boolean[] pairFlags, boolean[] singleFlags, boolean reversed, boolean align_top) {
        this.pairFlags = pairFlags;
        this.singleFlags = singleFlags;
        this.reversed = reversed;
        this.alignTop = align_top;
        layoutPages();
    }
}
