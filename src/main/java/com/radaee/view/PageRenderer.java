package com.radaee.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

/**
 * A low resolution render of a whole page (its longer side is size pixels) that stands in for tiles
 * not rendered yet; it is kept as one renderer tile.
 */
public class PageRenderer {
	private final Document document;
	private final int pageIndex;
	private final int size;
	private final Bitmap.Config config;
	private Bitmap bitmap;
	private float scale;

	protected PageRenderer(Document doc, int pageIndex, int size, Bitmap.Config config) {
		this.document = doc;
		this.pageIndex = pageIndex;
		// At least 1, so the scale and bitmap are never zero.
		this.size = Math.max(size, 1);
		this.config = config;
	}

	protected int tileCount() {
		return 1;
	}

	protected int indexOf(float x, float y) {
		return 0;
	}

	protected boolean isReleased() {
		return bitmap == null;
	}

	protected void load(int index) {
		// One tile only, so index is not used; a loaded bitmap is kept.
		if (bitmap != null) return;
		float w = document.GetPageWidth(pageIndex);
		float h = document.GetPageHeight(pageIndex);
		// The longer side fits size: a 612x792 page at size 512 gives scale 0.646 and a 395x512
		// bitmap.
		scale = size / Math.max(w, h);
		// Each side is at least one pixel; createBitmap rejects zero.
		Bitmap bmp = Bitmap.createBitmap(Math.max((int) (w * scale), 1), Math.max((int) (h * scale), 1), config);
		bmp.eraseColor(0xFFFFFFFF);
		Page page = document.GetPage(pageIndex);
		// Page y grows upward and bitmap y downward, so y is negated and moved down by the bitmap
		// height.
		page.RenderToBmp(bmp, new Matrix(scale, -scale, 0, bmp.getHeight()));
		page.Close();
		bitmap = bmp;
	}

	protected void release(int index) {
		if (bitmap != null) bitmap.recycle();
		bitmap = null;
	}

	/**
	 * Draws the page region left..right, bottom..top (page units) at viewScale with its top left
	 * corner at (x, y); false when there is nothing rendered to draw.
	 */
	protected boolean drawRegion(Canvas canvas, float left, float top, float right, float bottom, int x, int y, float viewScale) {
		if (bitmap == null) return false;
		float h = document.GetPageHeight(pageIndex);
		// Page y is flipped: with height 792, top 792 maps to bitmap row 0.
		Rect src = new Rect((int) (left * scale), (int) ((h - top) * scale), (int) (right * scale), (int) ((h - bottom) * scale));
		// The destination is sized by viewScale, so the low resolution bitmap is stretched to fit.
		Rect dst = new Rect(x, y, x + (int) ((right - left) * viewScale), y + (int) ((top - bottom) * viewScale));
		canvas.drawBitmap(bitmap, src, dst, null);
		return true;
	}
}
