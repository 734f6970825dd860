/*
 * Keeps the render state of one document page: the page handle, opened on first render, a bitmap
 * of bitmapWidth by bitmapHeight pixels, and the scale used to draw into it. Callers check matches
 * to reuse a holder whose scale and size are unchanged and call render or renderThumb to fill the
 * bitmap. cancelRender stops an unfinished render, and release frees the page and bitmap; finalize
 * also calls release.
 */
package com.radaee.view;

import com.radaee.pdf.DIB;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class PageHolder {
    protected Document document;
    protected int pageIndex;
    protected Page page = null;
    protected float scale = 1.0f;
    protected DIB bitmap = null;
    protected int bitmapWidth = 0;
    protected int bitmapHeight = 0;
    // 0: none, 1: done, 2: canceled
    protected int renderState = 0;

    protected PageHolder(Document doc, int pageNumber, float scale, int width, int height) {
        this.document = doc;
        this.pageIndex = pageNumber;
        this.scale = scale;
        this.bitmap = null;
        this.bitmapWidth = width;
        this.bitmapHeight = height;
        this.renderState = 0;
    }
    /**
     * Exact float equality: a holder is reused only for the very same scale and bitmap size.
     */
    protected final boolean matches(float scale, int width, int height)
    {
        return this.scale == scale && bitmapWidth == width && bitmapHeight == height;
    }

    /**
     * Drops the bitmap and page and sets the state back to 0, so a later render starts from
     * scratch, even after a cancel.
     */
    protected void release() {
        if (bitmap != null) bitmap.Free();
        if (page != null) page.Close();
        page = null;
        bitmap = null;
        renderState = 0;
    }
    /**
     * Only a render not yet done or canceled can be canceled; state 2 then makes render and
     * renderThumb skip their remaining steps.
     */
    protected final void cancelRender() {
        if (renderState == 0) {
            renderState = 2;
            if (page != null) page.RenderCancel();
        }
    }
    protected void render() {
        if (renderState != 2)
        {
            if (page == null)
                page = document.GetPage(pageIndex);
            if (page == null) return;
            if (bitmap == null) {
                DIB dib = new DIB();
                dib.CreateOrResize(bitmapWidth, bitmapHeight);
                page.RenderPrePare(dib);
                bitmap = dib;
            } else {
                page.RenderPrePare(bitmap);
            }
            // Checked again after opening and preparing, and once more after drawing, so a cancel
            // arriving meanwhile keeps state 2 instead of being overwritten by 1.
            if (renderState != 2)
            {
                // Scales by scale and flips the vertical axis with an offset of bitmapHeight,
                // mapping page coordinates with y up onto bitmap rows with y down.
                Matrix mat = new Matrix(scale, -scale, 0, bitmapHeight);
                page.Render(bitmap, mat);
                mat.Destroy();
                if (renderState != 2) renderState = 1;
            }
        }
    }

    protected void renderThumb() {
        if (renderState != 2)
        {
            if (page == null)
                page = document.GetPage(pageIndex);
            if (page == null) return;
            if (bitmap == null) {
                DIB dib = new DIB();
                dib.CreateOrResize(bitmapWidth, bitmapHeight);
                page.RenderPrePare(dib);
                bitmap = dib;
            } else {
                page.RenderPrePare(bitmap);
            }
            if (renderState != 2)
            {
                // The thumbnail path is tried first; when it returns false the page is drawn in
                // full with the same matrix as render.
                if (!page.RenderThumbToDIB(bitmap)){
                    Matrix mat = new Matrix(scale, -scale, 0, bitmapHeight);
                    page.Render(bitmap, mat);
                    mat.Destroy();
                }
                if (renderState != 2) renderState = 1;
            }
        }
    }
    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
