package com.radaee.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

import java.util.ArrayList;

/**
 * The characters selected on one page, from startChar to endChar in either order (-1: none), and the
 * helpers that turn a character range into one view rectangle per line of text.
 */
public class TextSelection {
	protected final Page page;
	protected int startChar = -1;
	protected int endChar = -1;

	protected TextSelection(Page page) {
		this.page = page;
		page.ObjsStart();
	}

	protected void setRange(float x0, float y0, float x1, float y1) {
		// Both points become character indices; their order is not normalised here.
		startChar = page.ObjsGetCharIndex(new float[] { x0, y0 });
		endChar = page.ObjsGetCharIndex(new float[] { x1, y1 });
	}

	protected boolean contains(int index) {
		return startChar >= 0 && index >= Math.min(startChar, endChar) && index <= Math.max(startChar, endChar);
	}

	protected String getText() {
		return startChar < 0 ? null : page.ObjsGetString(Math.min(startChar, endChar), Math.max(startChar, endChar) + 1);
	}

	protected int[] getRects(float scale, float pageHeight, int x, int y) {
		return rects(page, startChar, endChar, scale, pageHeight, x, y);
	}

	protected int[] getHandles(float scale, float pageHeight, int x, int y) {
		return handles(page, startChar, endChar, scale, pageHeight, x, y);
	}

	protected void draw(Canvas canvas, float scale, float pageHeight, int sx, int sy, PageTiles view) {
		drawRects(canvas, getRects(scale, pageHeight, view.getLeft() - sx, view.getTop() - sy), Global.selColor);
	}

	protected boolean addMarkup(int color) {
		return startChar >= 0 && page.AddAnnotMarkup(startChar, endChar, color);
	}

	/** The highlight colour of a markup code: 0 yellow, 6 red, 7 gray. */
	public static int markupColor(int type) {
		// Every code other than 6 and 7, not only 0, gives yellow.
		return type == 6 ? 0xFFFF6060 : type == 7 ? 0xFFB0B0B0 : 0xFFFFFF00;
	}

	/**
	 * Left, top, right, bottom in view pixels for each line of the characters first..last of page,
	 * whose top left corner is at (x, y); null when nothing is selected.
	 */
	static int[] rects(Page page, int first, int last, float scale, float pageHeight, int x, int y) {
		// A negative index on either end means nothing is selected.
		if (first < 0 || last < 0) return null;
		int from = Math.min(first, last);
		// Only the end is clamped to the page's last character; the start is not.
		int to = Math.min(Math.max(first, last), page.ObjsGetCharCount() - 1);
		ArrayList<float[]> lines = new ArrayList<float[]>();
		float[] rect = new float[4];
		for (int i = from; i <= to; i++) {
			page.ObjsGetCharRect(i, rect);
			float[] line = lines.isEmpty() ? null : lines.get(lines.size() - 1);
			// Only characters with exactly the same bottom and top join a line; a taller character
			// starts a new rectangle.
			if (line != null && line[1] == rect[1] && line[3] == rect[3]) {
				line[0] = Math.min(line[0], rect[0]);
				line[2] = Math.max(line[2], rect[2]);
			} else {
				// rect is reused for every character, so a stored line needs its own copy.
				lines.add(rect.clone());
			}
		}
		// A range with no characters left after clamping gives an empty array, not null.
		int[] out = new int[lines.size() * 4];
		for (int i = 0; i < lines.size(); i++) {
			float[] line = lines.get(i);
			out[i * 4] = x + (int) (line[0] * scale);
			// Page y grows upward, so a line's top comes from rect[3]: height 792, top 700 and
			// scale 2 give y + 184.
			out[i * 4 + 1] = y + (int) ((pageHeight - line[3]) * scale);
			out[i * 4 + 2] = x + (int) (line[2] * scale);
			out[i * 4 + 3] = y + (int) ((pageHeight - line[1]) * scale);
		}
		return out;
	}

	/** The bottom left corner of the first character and the bottom right one of the last, in view pixels. */
	static int[] handles(Page page, int first, int last, float scale, float pageHeight, int x, int y) {
		if (first < 0 || last < 0) return null;
		float[] start = new float[4];
		float[] end = new float[4];
		// Unlike rects, the end index is not clamped to the page's character count.
		page.ObjsGetCharRect(Math.min(first, last), start);
		page.ObjsGetCharRect(Math.max(first, last), end);
		return new int[] { x + (int) (start[0] * scale), y + (int) ((pageHeight - start[1]) * scale),
				x + (int) (end[2] * scale), y + (int) ((pageHeight - end[1]) * scale) };
	}

	static void drawRects(Canvas canvas, int[] rects, int color) {
		if (rects == null) return;
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		// A trailing group of fewer than four numbers is skipped.
		for (int i = 0; i + 3 < rects.length; i += 4) canvas.drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3], paint);
	}
}
