// Stand-in for the native PDF engine's locked Android bitmap (the engine is not served): Create copies the
// bitmap's pixels out, drawing works on the copy, and Free writes them back.
package com.radaee.pdf;

import android.graphics.Bitmap;

public class BMP {
	int width;
	int height;
	int[] pixels;

	public void Create(Bitmap bitmap) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	}

	public void Free(Bitmap bitmap) {
		if (pixels != null) bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		pixels = null;
	}

	public void DrawRect(int color, int x, int y, int w, int h, int mode) {
		DIB.fill(pixels, width, height, color, x, y, w, h);
	}

	public void Invert() {
		for (int i = 0; pixels != null && i < pixels.length; i++) {
			pixels[i] = (pixels[i] & 0xFF000000) | (~pixels[i] & 0x00FFFFFF);
		}
	}

	public int GetWidth() {
		return width;
	}

	public int GetHeight() {
		return height;
	}
}
