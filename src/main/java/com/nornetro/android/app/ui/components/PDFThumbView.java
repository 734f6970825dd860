/*
 * Hosts a PageStripView that does the real work: each View hook for size change, drawing, scroll
 * steps and touch is forwarded to it. loadDocument opens the document with this view as the
 * callback the renderer reports to, and release closes the renderer.
 */
package com.nornetro.android.app.ui.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.AbstractPageView;
import com.radaee.view.PageStripView;
import com.radaee.view.PageView;
import com.nornetro.android.app.model.PageInfo;

import java.util.ArrayList;

/**
 * View that delegates drawing, scrolling and touch handling to the renderer and acts as its
 * callback; only onLayoutChanged reacts, by requesting a redraw.
 */
@SuppressLint("ClickableViewAccessibility")
public class PDFThumbView extends View implements AbstractPageView.PageCallback {
    private PageStripView renderer;
    private int currentPage;

    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new PageStripView(context);
    }

    public void loadDocument(Document doc, PageStripView.PageChangeListener listener){
        // Passing this registers the view as the renderer's PageCallback, so its events reach the
        // methods below.
        renderer.open(doc, 8, 1087163596, this);
        renderer.setPageChangeListener(listener);
        // The renderer receives the current size right after opening, without waiting for the next
        // size change.
        renderer.onSizeChanged(getWidth(), getHeight());
    }

    public void release(){
        renderer.close();
    }

    public void setCurrentPage(int index) {
        renderer.scrollToPage(index);
        currentPage = index;
    }

    public void refreshPage(int index) {
        renderer.refreshPage(index);
    }

    public void scrollToPage(int index) {
        renderer.jumpToPage(index);
    }

    @Override
    public void computeScroll() {
        // The framework calls computeScroll during drawing; forwarding it lets the renderer
        // advance its own scroll.
        if(renderer != null)
            renderer.computeScroll();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(renderer != null)
            renderer.onSizeChanged(w, h);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if(renderer != null)
            renderer.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a renderer the touch is reported as unhandled, so it is not consumed by this
        // view.
        return renderer==null?false:renderer.onTouchEvent(event);
    }

    @Override
    public void onPageIndexChanged(int x) {

    }

    @Override
    public boolean onSingleTap(float x, float y) {
        // Returning false reports taps as unhandled.
        return false;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public void onLongPress(float x, float y) {

    }

    @Override
    public void onSelectEnd(float x, float y) {

    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onFound(boolean updated) {

    }

    @Override
    public void onFindResults(ArrayList<PageInfo> pmed) {

    }

    @Override
    public void onLayoutChanged(boolean updated) {
        // postInvalidate queues the redraw on the UI thread, so it works whichever thread the
        // renderer calls it from.
        postInvalidate();
    }

    @Override
    public void drawOverlay(Canvas canvas, PageView pageView) {

    }

    @Override
    public void drawSelection(Canvas canvas, int[] lStart, int[] lBound) {

    }

    @Override
    public void onSelectStart() {

    }

    @Override
    public void onClose() {

    }
}
