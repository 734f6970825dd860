package com.nornetro.android.app.ui.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.f;
import com.radaee.view.j;
import com.radaee.view.p;
import com.nornetro.android.app.model.PageInfo;

import java.util.ArrayList;

/**
 * View that delegates drawing, scrolling and touch handling to the renderer and acts as its
 * callback; only b(boolean) reacts, by requesting a redraw.
 */
@SuppressLint("ClickableViewAccessibility")
public class PDFThumbView extends View implements j.c {
    private p renderer;
    private int currentPage;

    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new p(context);
    }

    public void loadDocument(Document doc, p.a_2 listener){
        // Sized with the current dimensions, which are 0 if called before layout; onSizeChanged
        // passes the real size later.
        renderer.a(doc, 8, 1087163596, this);
        renderer.a(listener);
        renderer.a(getWidth(), getHeight());
    }

    public void release(){
        renderer.d();
    }

    public void setCurrentPage(int index) {
        // Both the renderer and the local field record the page index.
        renderer.j(index);
        currentPage = index;
    }

    public void scrollToPage(int index) {
        renderer.b(renderer.c(index));
    }

    /**
     * Called by the framework during drawing so the renderer can advance its scroll.
     */
    @Override
    public void computeScroll() {
        if(renderer != null)
            renderer.b();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(renderer != null)
            renderer.a(w, h);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if(renderer != null)
            renderer.a(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return renderer==null?false:renderer.b(event);
    }

    @Override
    public void a(int x) {

    }

    @Override
    public boolean a(float x, float y) {
        return false;
    }

    @Override
    public boolean b(float x, float y) {
        return false;
    }

    @Override
    public void c(float x, float y) {

    }

    @Override
    public void d(float x, float y) {

    }

    @Override
    public void a() {

    }

    @Override
    public void a(boolean updated) {

    }

    @Override
    public void a(ArrayList<PageInfo> pmed) {

    }

    /**
     * postInvalidate lets this callback come from any thread.
     */
    @Override
    public void b(boolean updated) {
        postInvalidate();
    }

    @Override
    public void a(Canvas canvas, f pageView) {

    }

    @Override
    public void a(Canvas canvas, int[] lStart, int[] lBound) {

    }

    @Override
    public void b() {

    }

    @Override
    public void c() {

    }
}
