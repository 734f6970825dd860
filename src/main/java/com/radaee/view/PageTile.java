package com.radaee.view;

import com.radaee.pdf.BMP;
import com.radaee.pdf.DIB;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

/**
 * One rectangle of a page at a given scale, in pixels from the page's top left corner, rendered into
 * its own DIB. A stale tile has a replacement that takes its place in the grid.
 */
public class PageTile {
	private final Document document;
	private final int pageIndex;
	private final float scale;
	private final int left;
	private final int top;
	private final int width;
	private final int height;
	private DIB dib;
	private boolean ready;
	private PageTile replacement;

	protected PageTile(Document doc, int pageIndex, float scale, int x, int y, int w, int h) {
		this.document = doc;
		this.pageIndex = pageIndex;
		this.scale = scale;
		this.left = x;
		this.top = y;
		this.width = w;
		this.height = h;
	}

	protected final int getLeft() { return left; }
	protected final int getTop() { return top; }
	protected final int getWidth() { return width; }
	protected final int getHeight() { return height; }

	protected final boolean isReady() {
		return ready;
	}

	protected final boolean isRenderable() {
		return ready && dib != null;
	}

	protected final boolean isStale() {
		return replacement != null;
	}

	protected final PageTile replacement() {
		return replacement;
	}

	protected final void markStale() {
		// The replacement has the same place, size and scale, but is not rendered yet.
		replacement = new PageTile(document, pageIndex, scale, left, top, width, height);
	}

	protected void render() {
		// A tile renders once until released; an empty tile never renders.
		if (ready || width <= 0 || height <= 0) return;
		Page page = document.GetPage(pageIndex);
		DIB target = new DIB();
		target.CreateOrResize(width, height);
		page.RenderPrePare(target);
		// The page's top left corner goes to (-left, -top), so this tile's part lands in the DIB.
		Matrix mat = new Matrix(scale, -scale, -left, scale * document.GetPageHeight(pageIndex) - top);
		// A failed render keeps the DIB but leaves the tile not ready, so isRenderable is false.
		ready = page.Render(target, mat);
		mat.Destroy();
		page.Close();
		dib = target;
	}

	protected void release() {
		// Clearing ready lets the tile render again later.
		if (dib != null) dib.Free();
		dib = null;
		ready = false;
	}

	protected void renderToBmp(BMP bmp, int x, int y) {
		// A tile not yet rendered draws nothing.
		if (dib != null) dib.DrawToBmp(bmp, x, y);
	}

	protected void renderToBmp(BMP bmp, int x, int y, int w, int h) {
		if (dib != null) dib.DrawToBmp2(bmp, x, y, w, h);
	}
}
