/*
 * Holds the placement and render state of one document page inside a scrolled view: its top-left
 * offset, scale, pixel size, an optional PageHolder that renders it, an optional text
 * PageSelection and an optional cached Android Bitmap. updateViewport has to run before rendering
 * or drawing, since it derives pageWidthPx and pageHeightPx, which ensureRenderer, the draw
 * methods and the coordinate helpers read. The draw paths place the page at its offset minus the
 * scroll position and fall back to white when nothing rendered is at hand. renderBitmap turns a
 * finished render into a smaller cached Bitmap, then drops the renderer and selection. Page Y
 * grows upward, so every Y conversion flips against the page height.
 */
package com.radaee.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.radaee.pdf.BMP;
import com.radaee.pdf.DIB;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class PageView
{
    // Shared white fill paint
    private static Paint fillPaint = null;
    /**
     * Area cap for reflowToBitmap, 3,145,728 pixels; taller reflow output is cut to fit.
     */
    private static int maxBitmapPixels = 1024 * 1024 * 3;

    protected int pageIndex;
    /**
     * viewX and viewY are the page's top-left corner in scrolled content pixels; drawing subtracts
     * the scroll offset from them.
     */
    protected int viewX;
    protected int viewY;
    protected float scale;
    /**
     * Pixel size at the current scale, truncated; both stay 0 until updateViewport first changes
     * something.
     */
    protected int pageWidthPx = 0;
    protected int pageHeightPx = 0;
    protected Document document;
    /**
     * Created lazily by setSelection and discarded whenever the renderer is released or
     * renderBitmap caches the page.
     */
    protected PageSelection selection;
    /**
     * Null when no render is held; isReady, getPage and the draw methods all treat null as no
     * renderer.
     */
    protected PageHolder pageRenderer;
    /**
     * Downscaled copy of a finished render, read only by drawToCanvas and needsRerender; freed by
     * recycleBitmap.
     */
    protected Bitmap bitmap = null;

    protected PageView(Document document, int pageNum) {
        pageIndex = pageNum;
        this.document = document;
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0xFFFFFFFF);
        }
    }

    /**
     * Returns true only when offset or scale differs from the stored values, and only then
     * re-reads the page size from the document.
     */
    protected boolean updateViewport(int newViewX, int newViewY,
            float newScale) {
        boolean changed = false;
        if (viewX != newViewX || viewY != newViewY || scale != newScale) {
            changed = true;
            viewX = newViewX;
            viewY = newViewY;
            scale = newScale;
            // Page units times scale, truncated: a 612-unit-wide page at scale 1.5 gives 918
            // pixels, at 1.333 gives 815.
            pageWidthPx = (int) (scale * document.GetPageWidth(pageIndex));
            pageHeightPx = (int) (scale * document.GetPageHeight(pageIndex));
        }
        return changed;
    }

    /**
     * True when there is nothing to wait for: either no renderer exists or its renderState is 1,
     * the same state renderBitmap requires before copying.
     */
    public final boolean isReady() {
        return pageRenderer == null
                || pageRenderer.renderState == 1;
    }

    /**
     * Returns 0 when it had to create a renderer for the current scale and size, 1 when the
     * existing one still matches them, and 2 when it exists but was made for another scale or
     * size.
     */
    protected int ensureRenderer() {
        if (pageRenderer == null) {
            pageRenderer = new PageHolder(document, pageIndex, scale,
                    pageWidthPx, pageHeightPx);
            return 0;
        }
        return pageRenderer.matches(scale, pageWidthPx, pageHeightPx) ? 1 : 2;
    }

    /**
     * Detaches the renderer, cancels its render and returns it, or null if there was none, so the
     * caller can dispose of it; the selection is cleared and dropped as well.
     */
    protected PageHolder releaseRenderer() {
        PageHolder result = null;
        if (pageRenderer != null) {
            if (selection != null) {
                selection.clear();
                selection = null;
            }
            // The field is cleared before cancelRender, so later reads of pageRenderer already see
            // no renderer.
            result = pageRenderer;
            pageRenderer = null;
            result.cancelRender();
        }
        return result;
    }

    /**
     * Converts both drag points from view pixels to page units with the given scroll and hands
     * them to the selection, creating it for this page on first use.
     */
    protected final void setSelection(float startViewX, float startViewY,
            float endViewX, float endViewY, int scrollX, int scrollY) {
        if (selection == null) selection = new PageSelection(
                document.GetPage(pageIndex));
        Log.e("MSEL",
                viewToPageX(startViewX, scrollX) + "/"
                        + viewToPageY(startViewY, scrollY) + "/"
                        + viewToPageX(endViewX, scrollX) + "/"
                        + viewToPageY(endViewY, scrollY));
        selection.select(viewToPageX(startViewX, scrollX),
                viewToPageY(startViewY, scrollY),
                viewToPageX(endViewX, scrollX), viewToPageY(endViewY, scrollY));
    }

    protected final boolean hasSelectionAt(int charIndex) {
        return selection != null ? selection.hasSelectionAt(charIndex) : false;
    }

    protected final String getSelectedText() {
        if (selection == null) return null;
        return selection.getSelectedText();
    }

    /**
     * Keeps the selection object but resets its range to -1, unlike releaseRenderer, which
     * discards it.
     */
    protected final void clearSelection() {
        if (selection != null) {
            selection.startIndex = selection.endIndex = -1;
        }
    }

    protected void drawToDib(DIB dib, int scrollX, int scrollY) {
        // Reads the field once so the null check and the draw use the same renderer even if
        // another call clears pageRenderer meanwhile.
        PageHolder renderer = pageRenderer;
        if (renderer != null && renderer.bitmap != null)
            renderer.bitmap.DrawToDIB(dib, viewX - scrollX, viewY - scrollY);
        else
            dib.DrawRect(0xFFFFFFFF, viewX - scrollX, viewY - scrollY,
                    pageWidthPx, pageHeightPx, 1);
        // The selection is drawn last, on top of the page content or the white fill.
        if (selection != null) selection.drawToDib(dib, scale,
                document.GetPageHeight(pageIndex), viewX - scrollX,
                viewY - scrollY);

    }

    /**
     * Like drawToDib, except that a renderer made for another scale or size goes through
     * DrawToBmp2 at the current pageWidthPx by pageHeightPx, so a zoom shows the old render
     * resized until a new one exists.
     */
    protected void drawToBmp(BMP bmp, int scrollX, int scrollY) {
        PageHolder renderer = pageRenderer;
        if (renderer != null && renderer.bitmap != null) {
            if (renderer.matches(scale, pageWidthPx, pageHeightPx))
                renderer.bitmap.DrawToBmp(bmp, viewX - scrollX,
                        viewY - scrollY);
            else renderer.bitmap.DrawToBmp2(bmp, viewX - scrollX,
                    viewY - scrollY, pageWidthPx, pageHeightPx);
        } else
            bmp.DrawRect(0xFFFFFFFF, viewX - scrollX, viewY - scrollY,
                    pageWidthPx, pageHeightPx, 1);
        if (selection != null) selection.drawToBmp(bmp, scale,
                document.GetPageHeight(pageIndex), viewX - scrollX,
                viewY - scrollY);

    }

    protected final int[] getSelectionRects(int scrollX, int scrollY) {
        return selection == null ? null : selection.getRects(scale,
                document.GetPageHeight(pageIndex), viewX - scrollX,
                viewY - scrollY);
    }

    protected final int[] getSelectionHandles(int scrollX, int scrollY) {
        return selection == null ? null : selection.getHandles(scale,
                document.GetPageHeight(pageIndex), viewX - scrollX,
                viewY - scrollY);
    }

    /**
     * Draws the cached bitmap stretched into the page's on-screen rectangle, or a white rectangle
     * when there is none.
     */
    protected void drawToCanvas(Canvas canvas, int scrollX, int scrollY) {
        Rect rect = new Rect();
        rect.left = viewX - scrollX;
        rect.top = viewY - scrollY;
        rect.right = rect.left + pageWidthPx;
        rect.bottom = rect.top + pageHeightPx;
        if (bitmap != null)
            canvas.drawBitmap(bitmap, null, rect, null);
        else {
            Paint fill = new Paint();
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(0xFFFFFFFF);
            canvas.drawRect(rect, fill);
            // The selection overlay is drawn only on the white placeholder branch, not over the
            // cached bitmap.
            if (selection != null) selection.drawToCanvas(canvas, scale,
                    document.GetPageHeight(pageIndex), viewX - scrollX,
                    viewY - scrollY);

        }
    }

    /**
     * Does nothing without a cached bitmap; otherwise frees its pixels and clears the field, so
     * drawToCanvas falls back to white.
     */
    protected final void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Acts only once the renderer has reached renderState 1 and no bitmap is cached yet; otherwise
     * it leaves everything as is.
     */
    protected void renderBitmap(Bitmap.Config config) {
        if (pageRenderer == null) return;
        if ((pageRenderer.renderState == 1)
                && bitmap == null) {
            if (pageRenderer.bitmapWidth > 0 && pageRenderer.bitmapHeight > 0) {
                // downscale so the cached bitmap holds at most one million pixels
                float ratio;
                ratio = 1.0f;
                // Example: a 2000 by 1000 render has 2,000,000 pixels, so ratio is the square root
                // of 0.5, about 0.7071, giving 1414 by 707, about 999,700 pixels; scaling both
                // sides by the root keeps the aspect ratio.
                if (pageRenderer.bitmapWidth * pageRenderer.bitmapHeight > 1000000) {
                    ratio = Global.sqrtf(1000000.0f
                            / (pageRenderer.bitmapWidth * pageRenderer.bitmapHeight));
                }

                int w = (int) (pageRenderer.bitmapWidth * ratio);
                int h = (int) (pageRenderer.bitmapHeight * ratio);
                // Bitmap.createBitmap rejects zero or negative sizes, so a very thin page keeps at
                // least one pixel per side.
                if (w <= 0) w = 1;
                if (h <= 0) h = 1;
                // Any exception from creating or filling the bitmap is swallowed; the renderer is
                // still released below.
                try {
                    bitmap = Bitmap.createBitmap(w, h, config);
                    BMP tmpBmp = new BMP();
                    tmpBmp.Create(bitmap);
                    pageRenderer.bitmap.DrawToBmp2(tmpBmp, 0, 0, w, h);
                    tmpBmp.Free(bitmap);
                } catch (Exception ex) {
                }
            }
            // Runs even when the render had zero size or the copy failed, and the selection goes
            // with the renderer.
            pageRenderer.release();
            pageRenderer = null;
            if (selection != null) {
                selection.clear();
                selection = null;
            }

        }
    }

    /**
     * False when no bitmap is cached; with one, true when no renderer exists, when it has not
     * reached state 1, or when it was made for another scale or size.
     */
    protected boolean needsRerender() {
        if (bitmap != null) {
            if (pageRenderer != null) {
                return pageRenderer.renderState != 1
                        || !pageRenderer.matches(scale, pageWidthPx,
                                pageHeightPx);
            }
            return true;
        }
        return false;
    }

    /**
     * Example: at scale 2 with viewX 100, scrollX 50 and screenX 150, the page X is (200 - 100) /
     * 2 = 50 units.
     */
    public final float viewToPageX(float screenX, float scrollX) {
        return ((scrollX + screenX) - viewX) / scale;
    }

    /**
     * Flips Y: a point on the page's top edge, content Y equal to viewY, maps to pageHeightPx /
     * scale, the page height; the bottom edge maps to 0.
     */
    public final float viewToPageY(float screenY, float scrollY) {
        return (pageHeightPx - ((scrollY + screenY) - viewY)) / scale;
    }

    public final float scaleToView(float size) {
        return size * scale;
    }

    /**
     * Gives view pixels below the page's top edge for a page-unit Y, the inverse of the flip in
     * viewToPageY; add getOffsetY and subtract the scroll to reach screen space.
     */
    public final float pageYToView(float pageY) {
        return scale * (document.GetPageHeight(pageIndex) - pageY);
    }

    public final Page getPage() {
        return pageRenderer == null ? null : pageRenderer.page;
    }

    public final int getPageIndex() {
        return pageIndex;
    }

    public final int getOffsetX() {
        return viewX;
    }

    public final int getOffsetY() {
        return viewY;
    }

    public final float getScale() {
        return scale;
    }

    /**
     * Truncates the screen coordinate and returns the page offset minus it, positive when the
     * point lies left of the page's left edge.
     */
    public final int fromViewX(float screenX) {
        return viewX - (int) screenX;
    }

    public final int fromViewY(float screenY) {
        return viewY - (int) screenY;
    }

    public final int getPageWidthPx() {
        return pageWidthPx;
    }

    public final int getPageHeightPx() {
        return pageHeightPx;
    }

    /**
     * Built from the scale, its negation and pageHeightPx, the same Y flip as pageYToView, for
     * page-local pixels without the view offset.
     */
    public final Matrix getPageMatrix() {
        return new Matrix(scale, -scale, 0, pageHeightPx);
    }

    /**
     * Uses reciprocal scales and offsets computed like viewToPageX and viewToPageY, with the
     * scroll already folded into screenX and screenY.
     */
    public final Matrix getInverseMatrix(float screenX, float screenY) {
        return new Matrix(1 / scale, -1 / scale, (screenX - viewX) / scale,
                (viewY + pageHeightPx - screenY) / scale);
    }

    public final float toPageLength(float screenLength) {
        return screenLength / scale;
    }

    /**
     * Opens the page, lays its text out at the given width, draws it onto a white ARGB bitmap and
     * closes the page on both return paths.
     */
    public Bitmap reflowToBitmap(int width, float pageHeight, boolean nightMode) {
        Page bitmap_page = document.GetPage(pageIndex);
        int totalHeight = (int) bitmap_page.ReflowStart(width, pageHeight,
                nightMode);
        // Example: at width 1080 the height is cut to 3,145,728 / 1080 = 2912 rows by integer
        // division.
        if (width * totalHeight > maxBitmapPixels) {
            totalHeight = maxBitmapPixels / width;
        }
        // Zero width or zero reflow height leaves no area, so null is returned instead of a
        // bitmap.
        if (width * totalHeight <= 0) {
            bitmap_page.Close();
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(width, totalHeight,
                Bitmap.Config.ARGB_8888);
        // Filled white first so anything the reflow leaves undrawn shows as white.
        bmp.eraseColor(0xFFFFFFFF);
        bitmap_page.ReflowToBmp(bmp, 0, 0);

        bitmap_page.Close();
        return bmp;
    }
}
