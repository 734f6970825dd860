/*
 * Walks through the matches of a text query in a Document, forward or backward, keeping at most
 * one page and its Finder open, and can also gather every match into a list of PageInfo entries.
 * step moves within the open page; when that page is used up it clears ready and returns -1, and
 * advanceMatch then opens pages in the step's direction until one has matches or the document
 * ends, finishing with sendSignal. Drawing methods and close wait in awaitSignal while ready is
 * false, so they read the open page only after advanceMatch is done. Highlights merge neighbouring
 * character rectangles on one line and map them to view pixels through a PageView.
 */
package com.radaee.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.radaee.pdf.BMP;
import com.radaee.pdf.DIB;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

import java.util.ArrayList;

public class SearchCursor
{
    private String searchText = null;
    private boolean matchCase = false;
    private boolean wholeWord = false;
    /**
     * Page that is open or will be opened next; advanceMatch can leave it at -1 or at the page
     * count after running off an end.
     */
    private int pageIndex = -1;
    /**
     * Index of the current match within textFinder, not a character position; -1 before the first
     * match and pageMatchCount after the last.
     */
    private int charIndex = -1;
    /**
     * Match count on the open page, 0 when no page is open or the finder is null.
     */
    private int pageMatchCount = 0;
    private Page currentPage = null;
    private Document document = null;
    /**
     * Finder for the open page; collectResults also writes this field while it scans pages.
     */
    private Page.Finder textFinder = null;
    /**
     * Sign of the last step's direction, read by advanceMatch to choose which way to search.
     */
    private int stepDirection = 0;
    /**
     * Cleared by a step that returns -1; the drawing methods set it again after waiting, and close
     * sets it before waiting, which makes a running advanceMatch loop stop.
     */
    private boolean ready = true;
    /**
     * signalled and waiting form a one-shot handoff: a sendSignal with no waiter is remembered in
     * signalled, and the next awaitSignal consumes it without blocking.
     */
    private boolean signalled = false;
    private boolean waiting = false;

    /**
     * Translucent blue fill, alpha 64 of 255, used only by the Canvas drawing paths; the BMP and
     * DIB paths use PageOverlay.COLOR.
     */
    private Paint highlightPaint = new Paint();

    protected SearchCursor()
    {
        highlightPaint.setARGB(64, 0, 0, 255);
        highlightPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Called by step before it may request a new advance, so a signal left from an earlier advance
     * cannot release a later wait early.
     */
    private synchronized void resetSignals()
    {
        signalled = false;
        waiting = false;
    }

    // Blocks until sendSignal() is called, unless a signal is already pending.
    private synchronized void awaitSignal()
    {
        try {
            // A pending signal means the signalling side already finished, so the flag is consumed
            // and the call returns at once.
            if (signalled)
                signalled = false;
            else {
                waiting = true;
                wait();
                waiting = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wakes the thread blocked in awaitSignal if there is one, otherwise records the signal for
     * the next awaitSignal.
     */
    private synchronized void sendSignal()
    {
        if (waiting)
            notify();
        else
            signalled = true;
    }

    /**
     * Sets up a new search from startPage and closes any page left open by the previous one. With
     * no open page and charIndex -1, the first step returns -1, so advanceMatch opens startPage.
     */
    protected void begin(Document doc, int startPage, String query,
            boolean matchCase, boolean wholeWord)
    {
        searchText = query;
        this.matchCase = matchCase;
        this.wholeWord = wholeWord;
        document = doc;
        pageIndex = startPage;
        if (currentPage != null) {
            if (textFinder != null) {
                textFinder.Close();
                textFinder = null;
            }
            currentPage.Close();
            currentPage = null;
        }
        charIndex = -1;
        pageMatchCount = 0;
    }

    /**
     * Returns 1 when the next match in the given direction is on the open page, -1 when
     * advanceMatch must run to open another page, and 0 when the search is stopped, either because
     * no query is set or because the first or last page is used up.
     */
    protected int step(int direction)
    {
        if (searchText == null) return 0;

        // Waits for a pending advanceMatch to finish before touching the shared match state.
        if (!ready)
            awaitSignal();

        stepDirection = direction;
        resetSignals();

        // No open page, as right after begin: advanceMatch has to open one, so ready is cleared.
        if (currentPage == null) {
            ready = false;
            return -1;
        }

        ready = true;

        // Example going backward with matches 0 to 2 and charIndex 1: it drops to 0 and 1 is
        // returned; from 0 it drops to -1, and on any page after the first -1 is returned.
        if (direction < 0) {
            if (charIndex >= 0) charIndex--;
            if (charIndex < 0) {
                if (pageIndex > 0) {
                    ready = false;
                    return -1;
                }
            } else
                return 1;
        } else {
            // Example going forward on a page with 3 matches: charIndex 2 moves to 3, which equals
            // pageMatchCount, so unless this is the last page -1 is returned and advanceMatch
            // moves on.
            if (charIndex < pageMatchCount) charIndex++;
            if (charIndex >= pageMatchCount) {
                if (pageIndex < document.GetPageCount() - 1) {
                    ready = false;
                    return -1;
                }
            } else
                return 1;
        }
        return 0;
    }

    /**
     * Returns the rectangle of the first character of match num on pdfPage, or null when there is
     * no finder or the match has no first character; it reads the textFinder field, so the caller
     * has to set that field to pdfPage's finder first.
     */
    protected float[] getMatchRect(int num, Page pdfPage) {

        float[] rec = null;

        if (textFinder != null) {
            int start_char = textFinder.GetFirstChar(num);
            if (start_char >= 0) {
                rec = new float[4];

                pdfPage.ObjsGetCharRect(start_char, rec);

            }

        }
        return rec;

    }

    /**
     * Scans every page of the document, independent of the cursor position, and builds one
     * PageInfo per match holding its page, the query, the first-character rectangle, the
     * first-character index and a short text snippet. Each page and finder is opened and closed
     * within its own iteration, and sendSignal is called at the end.
     */
    protected ArrayList<com.nornetro.android.app.model.PageInfo> collectResults() {
        ArrayList<com.nornetro.android.app.model.PageInfo> pageInfos = new ArrayList<>();

        int numPages = document.GetPageCount();

        for (int index = 0; index < numPages; index++) {

            Page pdfPage = document.GetPage(index);
            pdfPage.ObjsStart();
            // Stored in the field because getMatchRect reads the finder from there.
            textFinder = pdfPage.FindOpen(searchText, matchCase, wholeWord);

            int num = 0;

            for (num = 0; textFinder != null && num < textFinder.GetCount(); num++) {

                com.nornetro.android.app.model.PageInfo pageInfo = new com.nornetro.android.app.model.PageInfo();
                // The page number goes into the width field and the query into the image path
                // field; setPageIndex below receives the first matched character index, which the
                // snippet code reads back through getPageIndex.
                pageInfo.setWidth(index);

                pageInfo.setImagePath(searchText);

                float[] rec = getMatchRect(num, pdfPage);

                pageInfo.setCoords(rec);

                int end = 20;

                pageInfo.setPageIndex(textFinder.GetFirstChar(num));

                // snippet of up to 20 chars from the match, clamped to the page text
                if (pageInfo.getPageIndex() + end > pdfPage
                        .ObjsGetCharCount()) {
                    while (pageInfo.getPageIndex() + end > pdfPage
                            .ObjsGetCharCount())
                        end--;

                    // The loop shrinks the snippet length until start plus length fits the page;
                    // end then turns from that length into the end index. For example, a match at
                    // 95 on a page of 100 characters gives length 5 and end 100.
                    end = end + pageInfo.getPageIndex();
                } else {
                    end = pageInfo.getPageIndex() + 20;
                }

                // ObjsGetString is given start and end indices; the result is trimmed, then line
                // breaks become single spaces and runs of spaces collapse to one.
                String strTitle = pdfPage.ObjsGetString(
                        pageInfo.getPageIndex(), end).trim();

                strTitle = strTitle.replaceAll("\\r\\n|\\r|\\n", " ");

                strTitle = strTitle.replaceAll(" +", " ");

                pageInfo.setTitle(strTitle);

                pageInfos.add(pageInfo);
            }

            // Closed on every page, including pages whose finder is null, which only need the page
            // closed.
            if (textFinder != null) textFinder.Close();
            pdfPage.Close();

        }

        // Wakes a caller blocked in awaitSignal or leaves a pending signal.
        sendSignal();

        return pageInfos;

    }

    /**
     * Opens pages in the direction of the last step until it reaches one with matches, returning 1
     * with that page left open and charIndex on its first or last match, or 0 after closing
     * everything when an end of the document is passed or ready was set meanwhile. It signals at
     * the end on both results, which releases step, the drawing methods or close if they wait.
     */
    protected int advanceMatch()
    {
        int result = 1;
        int pageCount = document.GetPageCount();

        if (stepDirection < 0) {
            // Each pass either opens the page at pageIndex or, when that page has no matches left,
            // closes it and moves one page back; the loop also ends as soon as ready becomes true.
            while ((currentPage == null || charIndex < 0) && pageIndex >= 0
                    && !ready) {

                if (currentPage == null) {
                    // Clamped so a start index past the end begins at the last page.
                    if (pageIndex >= pageCount)
                        pageIndex = pageCount - 1;
                    currentPage = document.GetPage(pageIndex);
                    currentPage.ObjsStart();
                    textFinder = currentPage.FindOpen(searchText, matchCase,
                            wholeWord);
                    if (textFinder == null)
                        pageMatchCount = 0;
                    else
                        pageMatchCount = textFinder.GetCount();
                    // Backward search begins at the page's last match; on a page with none this
                    // gives -1 and the page is closed in the same pass.
                    charIndex = pageMatchCount - 1;
                }
                if (charIndex < 0) {
                    if (textFinder != null) {
                        textFinder.Close();
                        textFinder = null;
                    }
                    currentPage.Close();
                    currentPage = null;
                    pageMatchCount = 0;
                    pageIndex--;
                }
            }

            // ready true here means another call stopped the search, and pageIndex below 0 means
            // no earlier page had a match; both leave nothing open and return 0.
            if (ready || pageIndex < 0) {
                if (textFinder != null) {
                    textFinder.Close();
                    textFinder = null;
                }
                if (currentPage != null) {
                    currentPage.Close();
                    currentPage = null;
                }
                result = 0;
            }
        } else {
            // Mirror of the backward loop: opens pages upward from pageIndex and skips each one
            // whose matches are used up or absent.
            while ((currentPage == null || charIndex >= pageMatchCount)
                    && pageIndex < pageCount && !ready) {

                if (currentPage == null) {
                    if (pageIndex < 0)
                        pageIndex = 0;
                    currentPage = document.GetPage(pageIndex);
                    currentPage.ObjsStart();
                    textFinder = currentPage.FindOpen(searchText, matchCase,
                            wholeWord);
                    if (textFinder == null)
                        pageMatchCount = 0;
                    else
                        pageMatchCount = textFinder.GetCount();
                    // Forward search begins at the first match; a page with no matches has count
                    // 0, so the check below closes it at once.
                    charIndex = 0;
                }
                if (charIndex >= pageMatchCount) {
                    if (textFinder != null) {
                        textFinder.Close();
                        textFinder = null;
                    }
                    currentPage.Close();
                    currentPage = null;
                    pageMatchCount = 0;
                    pageIndex++;
                }
            }

            // Passing the last page or being stopped releases the page and finder and returns 0.
            if (ready || pageIndex >= pageCount) {
                if (textFinder != null) {
                    textFinder.Close();
                    textFinder = null;
                }
                if (currentPage != null) {
                    currentPage.Close();
                    currentPage = null;
                }
                result = 0;
            }
        }

        // Has to run on every path, or a caller blocked in awaitSignal would wait forever.
        sendSignal();
        return result;
    }

    /**
     * Rectangle of the current match's first character in page units, or null without a finder or
     * a first character; reads from currentPage, so a page has to be open.
     */
    protected float[] getCurrentCharRect()
    {
        if (textFinder == null) return null;
        int start_char = textFinder.GetFirstChar(charIndex);
        if (start_char >= 0) {
            float[] rec = new float[4];
            currentPage.ObjsGetCharRect(start_char, rec);
            return rec;
        }
        return null;
    }

    /**
     * Highlights the current match on the BMP. It waits for any running advanceMatch, then returns
     * without drawing unless a query, a finder and a valid match index exist. The match is taken
     * to span as many characters as the query has, starting at its first character.
     */
    protected void drawMatchesBmp(BMP bmp, PageView pageView, int offsetX,
            int offsetY)
    {
        if (!ready) {
            awaitSignal();
            ready = true;
        }

        // charIndex equal to pageMatchCount is the past-the-end state step leaves before
        // advanceMatch runs, so it is not drawn.
        if (searchText == null || textFinder == null || charIndex < 0
                || charIndex >= pageMatchCount) return;

        int startChar = textFinder.GetFirstChar(charIndex);
        int endChar = startChar + searchText.length();
        float[] charRect = new float[4];
        float[] mergeRect = new float[4];
        float[] drawRect = new float[4];
        int charIdx;

        currentPage.ObjsGetCharRect(startChar, charRect);
        mergeRect[0] = charRect[0];
        mergeRect[1] = charRect[1];
        mergeRect[2] = charRect[2];
        mergeRect[3] = charRect[3];

        // adjacent chars on the same line are merged into one rectangle
        for (charIdx = startChar + 1; charIdx < endChar; charIdx++) {
            currentPage.ObjsGetCharRect(charIdx, charRect);

            // Gap tolerance is half the character height. Example: with a merged span from x 100
            // to 130 and a 12-unit-tall character the tolerance is 6, so a character starting at
            // 134 joins (136 > 134) while one starting at 140 starts a new rectangle.
            float charSpacing = (charRect[3] - charRect[1]) / 2f;
            // Merging also needs exactly equal bottom and top edges, so characters on another line
            // or of another height start a new rectangle.
            if (mergeRect[1] == charRect[1] && mergeRect[3] == charRect[3]
                    && mergeRect[2] + charSpacing > charRect[0]
                    && mergeRect[0] - charSpacing < charRect[2]) {
                if (mergeRect[0] > charRect[0]) mergeRect[0] = charRect[0];
                if (mergeRect[2] < charRect[2]) mergeRect[2] = charRect[2];
            } else {
                // Page units to pixels: X scales and shifts by the page offset; Y takes the higher
                // edge [3] as the top because pageYToView flips the axis; offsetX and offsetY are
                // subtracted after the page offset is added.
                drawRect[0] = pageView.scaleToView(mergeRect[0]) + pageView.getOffsetX() - offsetX;
                drawRect[1] = pageView.pageYToView(mergeRect[3]) + pageView.getOffsetY() - offsetY;
                drawRect[2] = pageView.scaleToView(mergeRect[2]) + pageView.getOffsetX() - offsetX;
                drawRect[3] = pageView.pageYToView(mergeRect[1]) + pageView.getOffsetY() - offsetY;
                bmp.DrawRect(PageOverlay.COLOR,
                        (int) drawRect[0], (int) drawRect[1],
                        (int) (drawRect[2] - drawRect[0]),
                        (int) (drawRect[3] - drawRect[1]), 0);
                // The character that broke the run starts the next rectangle.
                mergeRect[0] = charRect[0];
                mergeRect[1] = charRect[1];
                mergeRect[2] = charRect[2];
                mergeRect[3] = charRect[3];
            }
        }
        // Flushes the last run, which the loop never draws itself.
        drawRect[0] = pageView.scaleToView(mergeRect[0]) + pageView.getOffsetX() - offsetX;
        drawRect[1] = pageView.pageYToView(mergeRect[3]) + pageView.getOffsetY() - offsetY;
        drawRect[2] = pageView.scaleToView(mergeRect[2]) + pageView.getOffsetX() - offsetX;
        drawRect[3] = pageView.pageYToView(mergeRect[1]) + pageView.getOffsetY() - offsetY;
        bmp.DrawRect(PageOverlay.COLOR,
                (int) drawRect[0], (int) drawRect[1],
                (int) (drawRect[2] - drawRect[0]),
                (int) (drawRect[3] - drawRect[1]), 0);
    }

    /**
     * Same waiting, checks and merging as drawMatchesBmp, drawn onto a DIB.
     */
    protected void drawMatchesDib(DIB dib, PageView pageView, int offsetX,
            int offsetY)
    {
        if (!ready) {
            awaitSignal();
            ready = true;
        }

        if (searchText == null || textFinder == null || charIndex < 0
                || charIndex >= pageMatchCount) return;

        int startChar = textFinder.GetFirstChar(charIndex);
        int endChar = startChar + searchText.length();
        float[] charRect = new float[4];
        float[] mergeRect = new float[4];
        float[] drawRect = new float[4];
        int charIdx;

        currentPage.ObjsGetCharRect(startChar, charRect);
        mergeRect[0] = charRect[0];
        mergeRect[1] = charRect[1];
        mergeRect[2] = charRect[2];
        mergeRect[3] = charRect[3];

        for (charIdx = startChar + 1; charIdx < endChar; charIdx++) {
            currentPage.ObjsGetCharRect(charIdx, charRect);

            float charSpacing = (charRect[3] - charRect[1]) / 2f;
            if (mergeRect[1] == charRect[1] && mergeRect[3] == charRect[3]
                    && mergeRect[2] + charSpacing > charRect[0]
                    && mergeRect[0] - charSpacing < charRect[2]) {
                if (mergeRect[0] > charRect[0]) mergeRect[0] = charRect[0];
                if (mergeRect[2] < charRect[2]) mergeRect[2] = charRect[2];
            } else {
                drawRect[0] = pageView.scaleToView(mergeRect[0]) + pageView.getOffsetX() - offsetX;
                drawRect[1] = pageView.pageYToView(mergeRect[3]) + pageView.getOffsetY() - offsetY;
                drawRect[2] = pageView.scaleToView(mergeRect[2]) + pageView.getOffsetX() - offsetX;
                drawRect[3] = pageView.pageYToView(mergeRect[1]) + pageView.getOffsetY() - offsetY;
                dib.DrawRect(PageOverlay.COLOR,
                        (int) drawRect[0], (int) drawRect[1],
                        (int) (drawRect[2] - drawRect[0]),
                        (int) (drawRect[3] - drawRect[1]), 0);
                mergeRect[0] = charRect[0];
                mergeRect[1] = charRect[1];
                mergeRect[2] = charRect[2];
                mergeRect[3] = charRect[3];
            }
        }
        drawRect[0] = pageView.scaleToView(mergeRect[0]) + pageView.getOffsetX() - offsetX;
        drawRect[1] = pageView.pageYToView(mergeRect[3]) + pageView.getOffsetY() - offsetY;
        drawRect[2] = pageView.scaleToView(mergeRect[2]) + pageView.getOffsetX() - offsetX;
        drawRect[3] = pageView.pageYToView(mergeRect[1]) + pageView.getOffsetY() - offsetY;
        dib.DrawRect(PageOverlay.COLOR,
                (int) drawRect[0], (int) drawRect[1],
                (int) (drawRect[2] - drawRect[0]),
                (int) (drawRect[3] - drawRect[1]), 0);
    }

    /**
     * Same waiting, checks and merging as drawMatchesBmp, drawn onto a Canvas with highlightPaint
     * using float coordinates instead of truncated ints.
     */
    protected void drawMatchesCanvas(Canvas canvas, PageView pageView,
            int offsetX, int offsetY)
    {
        if (!ready) {
            awaitSignal();
            ready = true;
        }

        if (searchText == null || textFinder == null || charIndex < 0
                || charIndex >= pageMatchCount) return;

        int startChar = textFinder.GetFirstChar(charIndex);
        int endChar = startChar + searchText.length();
        float[] charRect = new float[4];
        float[] mergeRect = new float[4];
        float[] drawRect = new float[4];
        int charIdx;

        currentPage.ObjsGetCharRect(startChar, charRect);
        mergeRect[0] = charRect[0];
        mergeRect[1] = charRect[1];
        mergeRect[2] = charRect[2];
        mergeRect[3] = charRect[3];

        for (charIdx = startChar + 1; charIdx < endChar; charIdx++) {
            currentPage.ObjsGetCharRect(charIdx, charRect);

            float charSpacing = (charRect[3] - charRect[1]) / 2f;
            if (mergeRect[1] == charRect[1] && mergeRect[3] == charRect[3]
                    && mergeRect[2] + charSpacing > charRect[0]
                    && mergeRect[0] - charSpacing < charRect[2]) {
                if (mergeRect[0] > charRect[0]) mergeRect[0] = charRect[0];
                if (mergeRect[2] < charRect[2]) mergeRect[2] = charRect[2];
            } else {
                drawRect[0] = pageView.scaleToView(mergeRect[0]) + pageView.getOffsetX() - offsetX;
                drawRect[1] = pageView.pageYToView(mergeRect[3]) + pageView.getOffsetY() - offsetY;
                drawRect[2] = pageView.scaleToView(mergeRect[2]) + pageView.getOffsetX() - offsetX;
                drawRect[3] = pageView.pageYToView(mergeRect[1]) + pageView.getOffsetY() - offsetY;
                canvas.drawRect(drawRect[0], drawRect[1], drawRect[2],
                        drawRect[3], highlightPaint);
                mergeRect[0] = charRect[0];
                mergeRect[1] = charRect[1];
                mergeRect[2] = charRect[2];
                mergeRect[3] = charRect[3];
            }
        }
        drawRect[0] = pageView.scaleToView(mergeRect[0]) + pageView.getOffsetX() - offsetX;
        drawRect[1] = pageView.pageYToView(mergeRect[3]) + pageView.getOffsetY() - offsetY;
        drawRect[2] = pageView.scaleToView(mergeRect[2]) + pageView.getOffsetX() - offsetX;
        drawRect[3] = pageView.pageYToView(mergeRect[1]) + pageView.getOffsetY() - offsetY;
        canvas.drawRect(drawRect[0], drawRect[1], drawRect[2], drawRect[3],
                highlightPaint);
    }

    /**
     * Highlights any character range on any page, starting at startChar and spanning text.length()
     * characters, with the same merging as drawMatchesBmp. The page is opened and closed within
     * the call, independent of the cursor's open page.
     */
    protected void drawTextRangeBmp(BMP bmp, PageView pageView, int offsetX,
            int offsetY, int pageNum, int startChar, float[] bounds, String text)
    {
        if (!ready) {
            awaitSignal();
            ready = true;
        }

        // Draws only while a search is active with a finder, even though the range itself does not
        // come from the finder.
        if (searchText == null || textFinder == null) return;

        int endChar = startChar + text.length();
        float[] charRect = new float[4];
        float[] mergeRect = new float[4];
        float[] drawRect = new float[4];
        int charIdx;
        // ObjsStart is called before character rectangles are read, as everywhere a page is opened
        // in this class.
        Page targetPage = document.GetPage(pageNum);
        targetPage.ObjsStart();
        targetPage.ObjsGetCharRect(startChar, charRect);
        mergeRect[0] = charRect[0];
        mergeRect[1] = charRect[1];
        mergeRect[2] = charRect[2];
        mergeRect[3] = charRect[3];

        for (charIdx = startChar + 1; charIdx < endChar; charIdx++) {
            targetPage.ObjsGetCharRect(charIdx, charRect);

            float charSpacing = (charRect[3] - charRect[1]) / 2f;
            if (mergeRect[1] == charRect[1] && mergeRect[3] == charRect[3]
                    && mergeRect[2] + charSpacing > charRect[0]
                    && mergeRect[0] - charSpacing < charRect[2]) {
                if (mergeRect[0] > charRect[0]) mergeRect[0] = charRect[0];
                if (mergeRect[2] < charRect[2]) mergeRect[2] = charRect[2];
            } else {
                drawRect[0] = pageView.scaleToView(mergeRect[0]) + pageView.getOffsetX() - offsetX;
                drawRect[1] = pageView.pageYToView(mergeRect[3]) + pageView.getOffsetY() - offsetY;
                drawRect[2] = pageView.scaleToView(mergeRect[2]) + pageView.getOffsetX() - offsetX;
                drawRect[3] = pageView.pageYToView(mergeRect[1]) + pageView.getOffsetY() - offsetY;
                bmp.DrawRect(PageOverlay.COLOR,
                        (int) drawRect[0], (int) drawRect[1],
                        (int) (drawRect[2] - drawRect[0]),
                        (int) (drawRect[3] - drawRect[1]), 0);
                mergeRect[0] = charRect[0];
                mergeRect[1] = charRect[1];
                mergeRect[2] = charRect[2];
                mergeRect[3] = charRect[3];
            }
        }
        drawRect[0] = pageView.scaleToView(mergeRect[0]) + pageView.getOffsetX() - offsetX;
        drawRect[1] = pageView.pageYToView(mergeRect[3]) + pageView.getOffsetY() - offsetY;
        drawRect[2] = pageView.scaleToView(mergeRect[2]) + pageView.getOffsetX() - offsetX;
        drawRect[3] = pageView.pageYToView(mergeRect[1]) + pageView.getOffsetY() - offsetY;
        bmp.DrawRect(PageOverlay.COLOR,
                (int) drawRect[0], (int) drawRect[1],
                (int) (drawRect[2] - drawRect[0]),
                (int) (drawRect[3] - drawRect[1]), 0);
        targetPage.Close();
    }

    /**
     * Canvas version of drawTextRangeBmp, painting with highlightPaint.
     */
    protected void drawTextRangeCanvas(Canvas canvas, PageView pageView,
            int offsetX, int offsetY, int pageNum, int startChar,
            float[] bounds, String text)
    {
        if (!ready) {
            awaitSignal();
            ready = true;
        }

        if (searchText == null || textFinder == null) return;

        int endChar = startChar + text.length();
        float[] charRect = new float[4];
        float[] mergeRect = new float[4];
        float[] drawRect = new float[4];
        int charIdx;
        Page targetPage = document.GetPage(pageNum);
        targetPage.ObjsStart();
        targetPage.ObjsGetCharRect(startChar, charRect);
        mergeRect[0] = charRect[0];
        mergeRect[1] = charRect[1];
        mergeRect[2] = charRect[2];
        mergeRect[3] = charRect[3];

        for (charIdx = startChar + 1; charIdx < endChar; charIdx++) {
            targetPage.ObjsGetCharRect(charIdx, charRect);

            float charSpacing = (charRect[3] - charRect[1]) / 2f;
            if (mergeRect[1] == charRect[1] && mergeRect[3] == charRect[3]
                    && mergeRect[2] + charSpacing > charRect[0]
                    && mergeRect[0] - charSpacing < charRect[2]) {
                if (mergeRect[0] > charRect[0]) mergeRect[0] = charRect[0];
                if (mergeRect[2] < charRect[2]) mergeRect[2] = charRect[2];
            } else {
                drawRect[0] = pageView.scaleToView(mergeRect[0]) + pageView.getOffsetX() - offsetX;
                drawRect[1] = pageView.pageYToView(mergeRect[3]) + pageView.getOffsetY() - offsetY;
                drawRect[2] = pageView.scaleToView(mergeRect[2]) + pageView.getOffsetX() - offsetX;
                drawRect[3] = pageView.pageYToView(mergeRect[1]) + pageView.getOffsetY() - offsetY;
                canvas.drawRect(drawRect[0], drawRect[1], drawRect[2],
                        drawRect[3], highlightPaint);
                mergeRect[0] = charRect[0];
                mergeRect[1] = charRect[1];
                mergeRect[2] = charRect[2];
                mergeRect[3] = charRect[3];
            }
        }
        drawRect[0] = pageView.scaleToView(mergeRect[0]) + pageView.getOffsetX() - offsetX;
        drawRect[1] = pageView.pageYToView(mergeRect[3]) + pageView.getOffsetY() - offsetY;
        drawRect[2] = pageView.scaleToView(mergeRect[2]) + pageView.getOffsetX() - offsetX;
        drawRect[3] = pageView.pageYToView(mergeRect[1]) + pageView.getOffsetY() - offsetY;
        canvas.drawRect(drawRect[0], drawRect[1], drawRect[2], drawRect[3],
                highlightPaint);
        targetPage.Close();
    }

    /**
     * Stops the search: clears the query and closes the open page and finder. When an advance is
     * pending, ready is set before waiting, so the advanceMatch loop exits at its next check and
     * signals.
     */
    protected void close()
    {
        if (!ready) {
            ready = true;
            awaitSignal();
        }

        // With searchText null, step returns 0 and the drawing methods draw nothing until begin
        // runs again.
        searchText = null;

        if (currentPage != null) {
            if (textFinder != null) {
                textFinder.Close();
                textFinder = null;
            }
            currentPage.Close();
            currentPage = null;
        }
    }

    /**
     * Page the cursor is on; can be -1 or the page count after a search runs off an end.
     */
    protected int getPageIndex()
    {
        return pageIndex;
    }
}
