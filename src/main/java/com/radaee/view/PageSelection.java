/*
 * Holds a character range on one page and turns it into per-line rectangles through TextSelection,
 * drawing them into a DIB, a BMP or a Canvas in the selection colour, or adding them to the page
 * as a markup annotation. The constructor starts the page's objects, which the character lookups
 * need; clear closes the page.
 */
package com.radaee.view;

import android.graphics.Canvas;

import com.radaee.pdf.BMP;
import com.radaee.pdf.DIB;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

/**
 * The characters selected on the page of a PageView, from startIndex to endIndex in either order
 * (-1: none), drawn as one rectangle per line.
 */
public class PageSelection {
	protected final Page page;
	protected int startIndex = -1;
	protected int endIndex = -1;

	protected PageSelection(Page page) {
		this.page = page;
		page.ObjsStart();
	}

	protected void clear() {
		startIndex = endIndex = -1;
		page.Close();
	}

	protected void select(float x0, float y0, float x1, float y1) {
		// Each end is the character index at a point on the page, so dragging backwards gives a
		// start larger than the end.
		startIndex = page.ObjsGetCharIndex(new float[] { x0, y0 });
		endIndex = page.ObjsGetCharIndex(new float[] { x1, y1 });
	}

	protected boolean hasSelectionAt(int index) {
		// Both ends are included in either order: start 12 and end 5 cover 5 to 12.
		return startIndex >= 0 && index >= Math.min(startIndex, endIndex) && index <= Math.max(startIndex, endIndex);
	}

	protected String getSelectedText() {
		// The larger index plus one is passed as the end, so the last selected character is part
		// of the text.
		return startIndex < 0 ? null : page.ObjsGetString(Math.min(startIndex, endIndex), Math.max(startIndex, endIndex) + 1);
	}

	protected int[] getRects(float scale, float pageHeight, int x, int y) {
		return TextSelection.rects(page, startIndex, endIndex, scale, pageHeight, x, y);
	}

	protected int[] getHandles(float scale, float pageHeight, int x, int y) {
		return TextSelection.handles(page, startIndex, endIndex, scale, pageHeight, x, y);
	}

	protected void drawToDib(DIB dib, float scale, float pageHeight, int x, int y) {
		int[] rects = getRects(scale, pageHeight, x, y);
		// Each group of four is left, top, right, bottom, so width and height are differences; a
		// null result draws nothing.
		for (int i = 0; rects != null && i < rects.length; i += 4)
			dib.DrawRect(Global.selColor, rects[i], rects[i + 1], rects[i + 2] - rects[i], rects[i + 3] - rects[i + 1], 0);
	}

	protected void drawToBmp(BMP bmp, float scale, float pageHeight, int x, int y) {
		int[] rects = getRects(scale, pageHeight, x, y);
		for (int i = 0; rects != null && i < rects.length; i += 4)
			bmp.DrawRect(Global.selColor, rects[i], rects[i + 1], rects[i + 2] - rects[i], rects[i + 3] - rects[i + 1], 0);
	}

	protected void drawToCanvas(Canvas canvas, float scale, float pageHeight, int x, int y) {
		TextSelection.drawRects(canvas, getRects(scale, pageHeight, x, y), Global.selColor);
	}

	protected boolean addMarkup(int color) {
		// Returns false without touching the page when nothing is selected.
		return startIndex >= 0 && page.AddAnnotMarkup(startIndex, endIndex, color);
	}
}
