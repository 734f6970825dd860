// Stand-in for the native PDF engine's device-independent bitmap (the engine is not served): an ARGB pixel
// buffer that pages render into and that is copied, scaled or not, into a BMP or another DIB.
package com.radaee.pdf;

public class DIB {
	int width;
	int height;
	int[] pixels;

	public void CreateOrResize(int w, int h) {
		if (pixels == null || w != width || h != height) {
			width = Math.max(w, 1);
			height = Math.max(h, 1);
			pixels = new int[width * height];
		}
	}

	public void Free() {
		pixels = null;
		width = height = 0;
	}

	public void DrawRect(int color, int x, int y, int w, int h, int mode) {
		fill(pixels, width, height, color, x, y, w, h);
	}

	public void DrawToBmp(BMP bmp, int x, int y) {
		copy(pixels, width, height, bmp.pixels, bmp.width, bmp.height, x, y, width, height);
	}

	public void DrawToBmp2(BMP bmp, int x, int y, int w, int h) {
		copy(pixels, width, height, bmp.pixels, bmp.width, bmp.height, x, y, w, h);
	}

	public void DrawToDIB(DIB dib, int x, int y) {
		copy(pixels, width, height, dib.pixels, dib.width, dib.height, x, y, width, height);
	}

	/** Blends color over the rectangle, clipped to the buffer; an opaque color replaces the pixels. */
	static void fill(int[] dst, int dw, int dh, int color, int x, int y, int w, int h) {
		if (dst == null) return;
		int a = color >>> 24;
		for (int row = Math.max(y, 0); row < Math.min(y + h, dh); row++) {
			for (int col = Math.max(x, 0); col < Math.min(x + w, dw); col++) {
				int p = dst[row * dw + col];
				int r = (((color >> 16) & 255) * a + ((p >> 16) & 255) * (255 - a)) / 255;
				int g = (((color >> 8) & 255) * a + ((p >> 8) & 255) * (255 - a)) / 255;
				int b = ((color & 255) * a + (p & 255) * (255 - a)) / 255;
				int alpha = a + (p >>> 24) * (255 - a) / 255;
				dst[row * dw + col] = (alpha << 24) | (r << 16) | (g << 8) | b;
			}
		}
	}

	/** Copies src, scaled to w x h (nearest pixel), to (x, y) in dst, clipped to dst. */
	static void copy(int[] src, int sw, int sh, int[] dst, int dw, int dh, int x, int y, int w, int h) {
		if (src == null || dst == null || w <= 0 || h <= 0) return;
		for (int row = Math.max(y, 0); row < Math.min(y + h, dh); row++) {
			int srow = (int) ((long) (row - y) * sh / h);
			for (int col = Math.max(x, 0); col < Math.min(x + w, dw); col++) {
				dst[row * dw + col] = src[srow * sw + (int) ((long) (col - x) * sw / w)];
			}
		}
	}
}
