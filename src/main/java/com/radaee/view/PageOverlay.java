/*
 * Draws the chosen search match as filled rectangles, one per line, over the page the pager shows,
 * placed by the page's position minus the scroll.
 */
package com.radaee.view;

import android.graphics.Canvas;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

/**
 * Marks a chosen search result on a page of the pager: text.length() characters from startChar.
 */
public class PageOverlay {
	static final int COLOR = 0x400000FF;
	private final Document document;

	public PageOverlay(Document document) {
		this.document = document;
	}

	public void draw(Canvas canvas, PageTiles view, int sx, int sy, int pageNum, int startChar, float[] bounds, String text) {
		// Example: startChar 10 and text "abc" mark characters 10 to 12.
		if (text == null || text.length() == 0 || pageNum != view.getPageIndex()) return;
		Page page = document.GetPage(pageNum);
		page.ObjsStart();
		TextSelection.drawRects(canvas, TextSelection.rects(page, startChar, startChar + text.length() - 1, view.scaleLength(1),
				document.GetPageHeight(pageNum), view.getLeft() - sx, view.getTop() - sy), COLOR);
		page.Close();
	}
}
