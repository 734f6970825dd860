/*
 * Shows one PDF page in a scrollable, zoomable view and turns touches into page actions.
 * setDocument supplies the document, page and tile references, and onSizeChanged supplies the view
 * size. updateFitZoom runs only once both are known, and it then builds the PageTiles and the
 * starting zoom. setZoom keeps m_zoom, the padded content size, the centring offsets and the
 * clamped scroll m_sx/m_sy in step, and toPageX/toPageY use them to map screen points to page
 * space. onTouchEvent picks a handler by m_mode: idle pan and taps, pinch zoom, selection drag,
 * ink or note placement. Results go to a PdfPageListener.
 */
package com.radaee.view;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.radaee.pdf.BMP;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Ink;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.nornetro.android.app.callback.PdfPageListener;
import com.nornetro.android.app.model.PageInfo;

public class CustomPDFPageView extends View {
    private Document m_doc;
    private int m_page_no;
    /**
     * Drives fling animation only; computeScroll copies its clamped position into m_sx/m_sy each
     * frame.
     */
    private Scroller m_scroller = null;
    private GestureDetector m_detector = null;
    /**
     * Chooses which touch handler onTouchEvent uses; it changes through setMode, endNoteMode and
     * the pinch handlers.
     */
    private int m_mode = MODE_IDLE;
    /**
     * Added once to each content dimension; setZoom and closeDocument use half of it as the margin
     * when the page is larger than the view.
     */
    private static int PADDING = 10;

    protected static final int MODE_IDLE = 0;
    protected static final int MODE_ZOOM = 1;
    protected static final int MODE_SCROLL = 2;
    protected static final int MODE_INK = 3;
    protected static final int MODE_NOTE = 6;

    /**
     * View size in pixels from onSizeChanged; while zero, updateFitZoom and onDraw return early.
     */
    private int m_vw;
    private int m_vh;
    /**
     * Scrollable content size: the page size in pixels at m_zoom plus PADDING.
     */
    private int m_dw;
    private int m_dh;
    /**
     * Scroll offset in pixels, kept by setClampedScrollX/Y within 0..m_dw-m_vw and 0..m_dh-m_vh.
     */
    private int m_sx;
    private int m_sy;
    /**
     * m_ref is passed to tile build, update and clear calls; m_render_ref only to loading and
     * recycling render tiles.
     */
    private PageRef m_ref;
    private PageRef m_render_ref;

    PageTiles m_view;
    PageOverlay m_overlay;

    /**
     * Screen position of the page's top-left corner when unscrolled; it centres the page on an
     * axis where it fits inside the view.
     */
    private int m_offsetX;
    private int m_offsetY;
    /**
     * Pixels per page unit; stays 0 until setZoom runs, and toPageX/toPageY divide by it.
     */
    private float m_zoom;
    private float m_min_zoom;
    private float m_max_zoom;
    /**
     * 1 and 2 select the fits in updateFitZoom; any other value fits the whole page.
     */
    private int m_mode_fit;
    /**
     * Static, so all instances share it; it is built once in initView and used only for the debug
     * memory text.
     */
    private static Paint m_paint_red;
    /**
     * View-sized bitmap reused for every frame; it is dropped on resize, release and close and
     * recreated lazily in onDraw.
     */
    private Bitmap m_cache_bmp;
    /**
     * Pinch state from the second finger down: finger distance, the page point under the midpoint,
     * and the zoom at that moment.
     */
    private float m_pinch_dis0;
    private float m_px0;
    private float m_py0;
    /**
     * In idle mode these hold the scroll offset at touch down; in scroll mode they hold the
     * current finger position.
     */
    private float m_dx0;
    private float m_dy0;
    private float m_pinch_zoom0;
    private PdfPageListener m_listener;

    private Ink m_ink = null;
    /**
     * Set when a pinch starts and cleared by resetDrawMode; while set, onDraw uses drawDirect
     * instead of drawWithAnnots.
     */
    private boolean m_cache_flag;

    /**
     * onDraw uses it only when its getWidth() equals m_page_no, together with m_overlay.
     */
    private PageInfo m_select;

    public CustomPDFPageView(Context context) {
        super(context);
        initView();
    }

    public CustomPDFPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Only stores the values; the overlay appears on the next onDraw, so callers need to
     * invalidate themselves.
     */
    public void setSelection(PageInfo select, PageOverlay overlay){
        this.m_select = select;
        this.m_overlay = overlay;
    }

    /**
     * Shared by both constructors; zero zoom and zero view size keep drawing and fitting off until
     * a document and a size arrive.
     */
    private final void initView() {
        m_scroller = new Scroller(getContext());
        m_detector = new GestureDetector(getContext(), new GestureListener());
        if (m_paint_red == null) {
            m_paint_red = new Paint();
            m_paint_red.setARGB(255, 255, 0, 0);
            m_paint_red.setTextSize(30);
        }
        m_zoom = 0;
        m_sx = m_sy = 0;
        m_vw = m_vh = 0;
        m_ref = null;
    }

    public void setListener(PdfPageListener listener) {
        m_listener = listener;
    }

    /**
     * Most callbacks return false, so the touch handlers go on to process the same event; fling
     * and a confirmed tap in note mode return true.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.e("PDFPAGEVIEW", "PDFSINGLETAP " + m_mode);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent event0, MotionEvent event1, float dx, float dy) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean ret = false;
            // Starts only in idle mode and only while horizontal scroll is strictly inside its
            // range, so at m_sx 0 or at the right end no fling starts. The bounds 0..m_dw are
            // wider than the clamp, and computeScroll clamps every step. Velocities are negated
            // because the scroll offset moves against the finger.
            if (m_mode == MODE_IDLE && m_sx > 0 && m_sx < m_dw - m_vw) {
                m_scroller.fling(m_sx, m_sy, (int) -velocityX, (int) -velocityY,
                        0, m_dw, 0, m_dh);
                ret = true;
            }
            return ret;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Log.e("PDFPAGEVIEW", "PDFSINGLETAPCONFIRMED " + m_mode);
            // Note mode: the tap becomes a text annotation at the page point under the finger. The
            // page index comes from m_view here, not from m_page_no.
            if (m_mode == MODE_NOTE) {
                float pt[] = new float[2];
                pt[0] = toPageX(event.getX());
                pt[1] = toPageY(event.getY());
                Log.e("NOTE", "STA_NOTE");
                Page page = m_doc.GetPage(m_view.getPageIndex());
                if (page != null) {
                    page.AddAnnotText(pt);
                    m_view.updateVisibleTiles(m_ref, m_sx, m_sy, m_vw, m_vh);

                    // Takes the annotation at the last index as the one just added.
                    Page.Annotation myAnnot = page.GetAnnot(page.GetAnnotCount() - 1);

                    if (m_listener != null) {
                        m_listener.onPageJumped(m_view.getPageIndex());
                        m_listener.onAnnotationSelected(m_view.getPageIndex(), myAnnot);
                    }
                }
                return true;
            }
            // Idle tap: hit-tests annotations at the page point and acts on the annotation's
            // numeric type.
            if (m_mode == MODE_IDLE) {
                Page page = m_doc.GetPage(m_page_no);
                float x = toPageX(event.getX());
                float y = toPageY(event.getY());
                Page.Annotation annot = page.GetAnnotFromPoint(x, y);
                if (annot != null) {
                    Log.e("TEST", annot.GetType() + "");
                    // Types 15 and 9 are removed from the page, and the document is saved at once
                    // before the tiles refresh.
                    if (annot.GetType() == 15 || annot.GetType() == 9) {

                        annot.RemoveFromPage();
                        m_doc.Save();
                        m_view.updateVisibleTiles(m_ref, m_sx, m_sy, m_vw, m_vh);
                    } else if (annot.GetType() == 2) {
                        int dest = annot.GetDest();
                        // A non-negative destination goes to onGoToPage. The URI goes to
                        // onLinkSelected either way.
                        if (dest >= 0 && m_listener != null) m_listener.onGoToPage(dest);
                        String uri = annot.GetURI();
                        if (m_listener != null) m_listener.onLinkSelected(uri);
                    } else if (annot.GetType() == 1) {
                        if (m_listener != null) m_listener.onPageJumped(m_view.getPageIndex());
                        if (m_listener != null)
                            m_listener.onAnnotationSelected(m_view.getPageIndex(), annot);
                    }
                    // The reset and submit checks below run for every annotation hit, whatever
                    // branch above was taken.
                    if (annot.GetReset()) {
                        if (m_doc.CanSave()) {
                            annot.SetReset();
                            m_view.reloadVisibleTiles(m_ref, m_sx, m_sy, m_vw, m_vh);
                            if (m_listener != null) m_listener.onPageJumped(m_page_no);
                        }
                    }
                    // Target and parameters are joined as a query string, so target "t" with
                    // parameters "a=1" is reported as "t?a=1".
                    String target = annot.GetSubmitTarget();
                    if (target != null) {
                        if (m_listener != null)
                            m_listener.onLinkSelected(target + "?" + annot.GetSubmitPara());
                    }
                } else {
                    // A tap that hits no annotation is reported as a layout change.
                    if (m_listener != null) m_listener.onLayoutChanged();
                }
            }
            // Returns false even after handling the tap.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }
    }

    /**
     * Frees the previous tiles, bitmap and ink before taking the new document. If the view has no
     * size yet, updateFitZoom does nothing, and onSizeChanged builds the tiles later.
     */
    public void setDocument(PageRef ref, PageRef render_ref, Document doc, int page_no, int fit_mode) {
        releaseResources();
        m_zoom = 0;
        m_sx = m_sy = 0;
        m_doc = doc;
        m_page_no = page_no;
        m_ref = ref;
        m_render_ref = render_ref;
        m_mode_fit = fit_mode;

        updateFitZoom();
    }

    /**
     * Same as the five-argument form, but also replaces the selection drawn by the overlay.
     */
    public void setDocument(PageRef ref, PageRef render_ref, Document doc, int page_no, int fit_mode, PageInfo select) {
        releaseResources();
        m_zoom = 0;
        m_sx = m_sy = 0;
        m_doc = doc;
        m_page_no = page_no;
        m_ref = ref;
        m_render_ref = render_ref;
        m_mode_fit = fit_mode;
        m_select = select;

        updateFitZoom();
    }

    public boolean hasDocument(){
        return m_doc != null;
    }

    /**
     * Lays the page out at the minimum zoom with the same arithmetic as setZoom, but leaves the
     * tiles unbuilt. It resets scroll to 0, recycles the tiles and the cached bitmap, and clears
     * m_doc, so onDraw draws nothing afterwards. m_view and the refs are kept.
     */
    public void closeDocument() {
        if (m_doc != null) {
            float w = m_doc.GetPageWidth(m_page_no);
            float h = m_doc.GetPageHeight(m_page_no);
            m_zoom = m_min_zoom;
            int dw = (int) (w * m_zoom);
            int dh = (int) (h * m_zoom);
            m_dw = PADDING + dw;
            m_dh = PADDING + dh;
            if (m_vw >= m_dw)
                m_offsetX = (m_vw - m_dw + PADDING) / 2;
            else
                m_offsetX = (PADDING) / 2;
            if (m_vh >= m_dh)
                m_offsetY = (m_vh - m_dh + PADDING) / 2;
            else
                m_offsetY = (PADDING) / 2;

        }
        setClampedScrollX(0);
        setClampedScrollY(0);
        if(m_view != null){
            m_view.recycleAllRenderTiles(m_ref);
            m_view.recycleAllTiles(m_ref);
        }
        if (m_cache_bmp != null) {
            m_cache_bmp.recycle();
            m_cache_bmp = null;
        }
        m_doc = null;
    }

    /**
     * Called from setDocument, onSizeChanged's path and finalize. Clearing m_view makes the next
     * updateFitZoom build new PageTiles.
     */
    public void releaseResources(){
        if(m_view != null){
            m_view.clearTiles(m_ref);
            m_view.recycleAllRenderTiles(m_render_ref);
            m_view = null;
        }
        if(m_cache_bmp != null){
            m_cache_bmp.recycle();
            m_cache_bmp = null;
        }
        if(m_ink != null){
            m_ink.Destroy();
            m_ink = null;
        }

        m_ref = null;
        m_render_ref = null;
        m_doc = null;
    }


    public final int getPageIndex(){ return m_page_no; }

    /**
     * The upper bound is applied first and the lower bound second, so content narrower than the
     * view scrolls to 0. For example, m_dw 800 and m_vw 1080 cap the scroll at -280, which then
     * becomes 0.
     */
    private void setClampedScrollX(int x) {
        m_sx = x;
        if (m_sx > m_dw - m_vw) m_sx = m_dw - m_vw;
        if (m_sx < 0) m_sx = 0;
    }

    private void setClampedScrollY(int y) {
        m_sy = y;
        if (m_sy > m_dh - m_vh) m_sy = m_dh - m_vh;
        if (m_sy < 0) m_sy = 0;
    }

    /**
     * Screen x plus scroll, minus the centring offset, divided by zoom. For example, x 55, m_sx
     * 100, offset 5 and zoom 2 give (55+100-5)/2 = 75.
     */
    private float toPageX(float x) {
        return (x + m_sx - m_offsetX) / m_zoom;
    }

    /**
     * Flips the axis, since PDF page y grows upward. With page height 800, zoom 2 and a screen
     * distance of 200 below the page top, the result is 800-100 = 700.
     */
    private float toPageY(float y) {
        return m_doc.GetPageHeight(m_page_no) - (y + m_sy - m_offsetY) / m_zoom;
    }

    /**
     * Inverse of toPageX: scrolls so page x pg_x lands on screen x.
     */
    private void scrollToPageX(float x, float pg_x) {
        setClampedScrollX((int) (pg_x * m_zoom + m_offsetX - x));
    }

    /**
     * Inverse of toPageY: scrolls so page y pg_y lands on screen y.
     */
    private void scrollToPageY(float y, float pg_y) {
        setClampedScrollY((int) ((m_doc.GetPageHeight(m_page_no) - pg_y) * m_zoom + m_offsetY - y));
    }

    /**
     * Needs m_doc and m_view. It clamps zoom to the fit limits and recomputes content size and
     * offsets. For example, view width 1080 and page width 500 at zoom 2 give m_dw 1010 and
     * offsetX (1080-1010+10)/2 = 40, which centres the 1000-pixel page. Finally it rebuilds the
     * tiles for the new scale.
     */
    private void setZoom(float zoom) {
        float w = m_doc.GetPageWidth(m_page_no);
        float h = m_doc.GetPageHeight(m_page_no);
        if (zoom < m_min_zoom) zoom = m_min_zoom;
        if (zoom > m_max_zoom) zoom = m_max_zoom;
        m_zoom = zoom;
        int dw = (int) (w * m_zoom);
        int dh = (int) (h * m_zoom);
        m_dw = PADDING + dw;
        m_dh = PADDING + dh;
        if (m_vw >= m_dw)
            m_offsetX = (m_vw - m_dw + PADDING) / 2;
        else
            m_offsetX = (PADDING) / 2;
        if (m_vh >= m_dh)
            m_offsetY = (m_vh - m_dh + PADDING) / 2;
        else
            m_offsetY = (PADDING) / 2;
        // Content size has changed, so the old scroll may now be out of range.
        setClampedScrollX(m_sx);
        setClampedScrollY(m_sy);
        m_view.updateLayout(m_offsetX, m_offsetY, m_zoom, true);
        m_view.buildTiles(m_ref, true);
    }

    /**
     * zoom0 fits the width and zoom1 the height, less PADDING. For a 1080x1920 view and a 612x792
     * page, zoom0 is about 1.748 and zoom1 about 2.412, so the default mode takes 1.748. The
     * maximum is twelve times the chosen zoom.
     */
    private void updateFitZoom() {
        if (m_vw <= 0 || m_vh <= 0 || m_doc == null) return;
        float w = m_doc.GetPageWidth(m_page_no);
        float h = m_doc.GetPageHeight(m_page_no);
        float zoom0, zoom1, zoom;
        zoom0 = (m_vw - PADDING) / w;
        zoom1 = (m_vh - PADDING) / h;

        switch (m_mode_fit) {
            case 1: // fit width
                zoom = zoom0;
                m_min_zoom = zoom;
                break;
            case 2: // fit height; the maximum zoom still follows the width ratio
                zoom = zoom0;
                m_min_zoom = zoom1;
                break;
            default:
                zoom = zoom0 > zoom1 ? zoom1 : zoom0;
                m_min_zoom = zoom;
                break;
        }
        m_max_zoom = zoom * 12.0f;
        // Built only when no tiles exist, as a square bitmap sized by the longer page side at the
        // minimum zoom: 792 × 1.748 gives about 1384 pixels.
        if (m_view == null) {
            int bmp_dim;
            if (w > h) {
                bmp_dim = (int) (m_min_zoom * w);
            } else {
                bmp_dim = (int) (m_min_zoom * h);
            }
            m_view = new PageTiles(m_doc, m_page_no, bmp_dim, bmp_dim, Bitmap.Config.ARGB_8888);
        }
        // Starts at the minimum zoom. In mode 2 that is the height fit, not the zoom chosen above.
        setZoom(m_min_zoom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        m_sx = 0;
        m_sy = 0;
        m_vw = w;
        m_vh = h;
        if(m_view != null){
            m_view.clearTiles(m_ref);
            m_view.recycleAllRenderTiles(m_render_ref);
            m_view = null;
        }
        if (m_cache_bmp != null) {
            m_cache_bmp.recycle();
            m_cache_bmp = null;
        }
        updateFitZoom();
    }

    /**
     * Paints the tiles straight into the cached bitmap. In dark mode it inverts the pixels through
     * the library's BMP wrapper before blitting to the screen.
     */
    private void drawDirect(Canvas canvas, int sx, int sy) {
        Canvas canvas2 = new Canvas(m_cache_bmp);
        m_view.drawPage(canvas2, sx, sy);
        if (Global.dark_mode) {
            BMP bmp = new BMP();
            bmp.Create(m_cache_bmp);
            bmp.Invert();
            bmp.Free(m_cache_bmp);
        }
        canvas.drawBitmap(m_cache_bmp, 0, 0, null);
    }

    /**
     * Two-stage draw. A render region is built from the bitmap wrapped as BMP, pending tiles are
     * painted with a Canvas, and the region is rendered over them through a second BMP wrapping.
     * Each library access is bracketed by Create and Free, and the Canvas drawing happens only
     * between those brackets.
     */
    private void drawWithAnnots(Canvas canvas, int sx, int sy) {
        BMP bmp = new BMP();
        bmp.Create(m_cache_bmp);
        PageTiles.RenderRegion region = m_view.buildRegionFromBitmap(m_ref, bmp, sx, sy);
        bmp.Free(m_cache_bmp);

        Canvas canvas2 = new Canvas(m_cache_bmp);
        m_view.drawPendingTiles(canvas2, region);
        bmp.Create(m_cache_bmp);
        m_view.renderRegionToBitmap(bmp, region);
        if (Global.dark_mode)
            bmp.Invert();
        bmp.Free(m_cache_bmp);
        canvas.drawBitmap(m_cache_bmp, 0, 0, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (m_doc == null || m_vw <= 0 || m_vh <= 0 || m_view == null) return;
        int sx = m_sx;
        int sy = m_sy;
        if (m_cache_bmp == null) {
            m_cache_bmp = Bitmap.createBitmap(m_vw, m_vh, Bitmap.Config.ARGB_8888);
        }
        // Grey fill shows around the page wherever tiles do not cover the view.
        m_cache_bmp.eraseColor(0xFFCCCCCC);
        m_view.loadAllRenderTiles(m_render_ref);
        if (m_cache_flag)
            drawDirect(canvas, sx, sy);
        else
            drawWithAnnots(canvas, sx, sy);


        // The overlay is drawn only when the selection's getWidth() value equals this page number.
        if (m_select != null && m_select.getWidth() == m_page_no && m_overlay != null) {
            m_overlay.draw(canvas, m_view, sx, sy, m_select.getWidth(), m_select.getPageIndex(), m_select.getCoords(), m_select.getImagePath());
        }
        if (m_view.getSelection() != null)
            m_view.getSelection().draw(canvas, m_zoom, m_doc.GetPageHeight(m_page_no), sx, sy, m_view);

        // Ink strokes stay in screen coordinates while being drawn; setInkCode(1) converts them to
        // page space.
        if (m_mode == MODE_INK && m_ink != null) {
            m_ink.OnDraw(canvas, 0, 0);
        }

        // Shows available memory in MiB: availMem divided by 1,048,576.
        if (Global.debug_mode) {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            canvas.drawText("AvialMem:" + (mi.availMem / (1024 * 1024)) + " M", 20, 150, m_paint_red);
        }
    }

    @Override
    public void computeScroll() {
        if (m_view != null) {
            if (m_scroller.computeScrollOffset()) {
                setClampedScrollX(m_scroller.getCurrX());
                setClampedScrollY(m_scroller.getCurrY());
                invalidate();
            }
        }
    }

    /**
     * -10000 means no touch anchor has been recorded; the idle and pinch handlers reset to it when
     * a gesture ends.
     */
    private float m_tx0 = -10000;
    private float m_ty0 = -10000;

    /**
     * Leaves note mode only if it is active and redraws; any other mode is left unchanged.
     */
    public void endNoteMode() {
        if (m_mode == MODE_NOTE) {
            invalidate();
            m_mode = MODE_IDLE;
        }
    }

    /**
     * The gesture detector gets first chance at each event. Events it does not consume are fed to
     * m_ink in screen coordinates, so setInkCode(0) must run before ink mode receives touches.
     */
    private boolean handleInkTouch(MotionEvent e) {
        if (m_mode != MODE_INK)
            return false;
        if (m_detector.onTouchEvent(e))
            return true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_ink.OnDown(e.getX(), e.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                m_ink.OnMove(e.getX(), e.getY());
                break;
            case MotionEvent.ACTION_UP:
                m_ink.OnUp(e.getX(), e.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                m_ink.OnUp(e.getX(), e.getY());
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Despite the mode name, a drag here selects text. Down anchors and clears the old selection,
     * move stretches a rectangle from the anchor, and up or cancel fixes it and reports the
     * selected text.
     */
    private boolean handleScrollTouch(MotionEvent e) {
        if (m_mode != MODE_SCROLL)
            return false;

        if (m_detector.onTouchEvent(e))
            return true;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_tx0 = e.getX();
                m_ty0 = e.getY();
                clearSelection();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                m_dx0 = e.getX();
                m_dy0 = e.getY();
                applySelectionRect(m_tx0, m_ty0, m_dx0, m_dy0);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                m_dx0 = e.getX();
                m_dy0 = e.getY();
                applySelectionRect(m_tx0, m_ty0, m_dx0, m_dy0);
                invalidate();
                if (m_listener != null) {
                    m_listener.onTextSelected(m_view.getSelectedText(), this);
                }
                break;
        }
        return true;
    }

    /**
     * Needs m_view; it refreshes the visible tiles only when the tiles report pageNo as selected.
     */
    public boolean tryRenderPage(int pageNo) {
       if (m_view.isSelectedAt(pageNo)) {
           m_view.updateVisibleTiles(m_ref, m_sx, m_sy, m_vw, m_vh);
           return true;
       }
       return false;
    }

    /**
     * Replaces the selection with the rectangle between two screen points. The current scroll is
     * passed so the tiles can place it, and loading is reported as finished on every call.
     */
    public void applySelectionRect(float x1, float y1, float x2, float y2) {
        m_view.clearSelection();
        m_view.updateSelection(x1, y1, x2, y2, m_sx, m_sy);
        if (m_listener != null) m_listener.onLoadingChanged(false);
    }

    public void clearSelection() {
        if (m_view != null) {
            m_view.clearSelection();
        }
    }

    /**
     * Pans by finger displacement. For example, down at x 500 with m_sx 100, then a move to x 420,
     * gives scroll 100+500-420 = 180. Hitting a horizontal edge makes the handler return false,
     * and onTouchEvent passes that on to requestDisallowInterceptTouchEvent. Vertical edges clamp
     * without changing the result.
     */
    private boolean handleIdleTouch(MotionEvent e) {
        if (m_mode != MODE_IDLE)
            return false;
        if (m_detector.onTouchEvent(e))
            return true;
        // false when a horizontal drag hits the edge of the page
        boolean ret = true;
        int x, y;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_tx0 = e.getX();
                m_ty0 = e.getY();
                m_dx0 = m_sx;
                m_dy0 = m_sy;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Without an anchor, for instance when the down event was not seen, this event
                // becomes the anchor instead of scrolling.
                if (m_tx0 > -10000 || m_ty0 > -10000) {
                    y = (int) (m_dy0 + m_ty0 - e.getY());
                    x = (int) (m_dx0 + m_tx0 - e.getX());
                    if (x > m_dw - m_vw) {
                        x = m_dw - m_vw;
                        ret = false;
                    }
                    if (x < 0) {
                        x = 0;
                        ret = false;
                    }
                    if (y > m_dh - m_vh) y = m_dh - m_vh;
                    if (y < 0) y = 0;
                    m_sx = x;
                    m_sy = y;
                    invalidate();
                } else {
                    m_tx0 = e.getX();
                    m_ty0 = e.getY();
                    m_dx0 = m_sx;
                    m_dy0 = m_sy;
                }
                m_tx0 = -10000;
                m_ty0 = -10000;
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_tx0 > -10000 || m_ty0 > -10000) {
                    y = (int) (m_dy0 + m_ty0 - e.getY());
                    x = (int) (m_dx0 + m_tx0 - e.getX());
                    if (x > m_dw - m_vw) {
                        x = m_dw - m_vw;
                        ret = false;
                    }
                    if (x < 0) {
                        x = 0;
                        ret = false;
                    }
                    if (y > m_dh - m_vh) y = m_dh - m_vh;
                    if (y < 0) y = 0;
                    m_sx = x;
                    m_sy = y;
                    invalidate();
                } else {
                    m_tx0 = e.getX();
                    m_ty0 = e.getY();
                    m_dx0 = m_sx;
                    m_dy0 = m_sy;
                }
                break;
            // A second finger switches to pinch mode and records the midpoint, the page point
            // under it, the finger distance and the zoom. Cached-bitmap drawing is also turned on
            // until resetDrawMode.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (e.getPointerCount() >= 2) {
                    m_mode = MODE_ZOOM;
                    m_tx0 = (e.getX(0) + e.getX(1)) * 0.5f;
                    m_ty0 = (e.getY(0) + e.getY(1)) * 0.5f;
                    m_px0 = toPageX(m_tx0);
                    m_py0 = toPageY(m_ty0);
                    float dx = e.getX(0) - e.getX(1);
                    float dy = e.getY(0) - e.getY(1);
                    m_pinch_dis0 = Global.sqrtf(dx * dx + dy * dy);
                    m_pinch_zoom0 = m_zoom;
                    m_mode = MODE_ZOOM;
                    m_view.createCacheBitmap(Bitmap.Config.ARGB_8888);
                    m_cache_flag = true;
                }
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * New zoom is start zoom × current distance / start distance: 1.5 with the distance going from
     * 200 to 300 gives 2.25, before setZoom clamps it. The scroll is then set so the page point
     * under the starting midpoint stays there. Dropping below two pointers sets idle mode and
     * returns false, so onTouchEvent hands the same event to handleIdleTouch.
     */
    private boolean handlePinchTouch(MotionEvent event) {
        if (m_mode != MODE_ZOOM)
            return false;
        switch (event.getActionMasked()) {
            default:
                if (event.getPointerCount() < 2) {
                    m_mode = MODE_IDLE;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // The final event applies the zoom once more, updates tiles lazily and clears the
                // anchor, so the next idle move re-anchors rather than jumping.
                if (m_mode == MODE_ZOOM && event.getPointerCount() <= 2) {
                    float dx = event.getX(0) - event.getX(1);
                    float dy = event.getY(0) - event.getY(1);
                    float len = Global.sqrtf(dx * dx + dy * dy);
                    setZoom(m_pinch_zoom0 * len / m_pinch_dis0);
                    scrollToPageX(m_tx0, m_px0);
                    scrollToPageY(m_ty0, m_py0);
                    m_view.updateVisibleTilesLazy(m_ref, m_sx, m_sy, m_vw, m_vh);
                    m_tx0 = -10000;
                    m_ty0 = -10000;
                    m_mode = MODE_IDLE;
                    invalidate();
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) {
                    m_mode = MODE_IDLE;
                    return false;
                }
                if (m_mode == MODE_ZOOM) {
                    float dx = event.getX(0) - event.getX(1);
                    float dy = event.getY(0) - event.getY(1);
                    float len = Global.sqrtf(dx * dx + dy * dy);
                    setZoom(m_pinch_zoom0 * len / m_pinch_dis0);
                    scrollToPageX(m_tx0, m_px0);
                    scrollToPageY(m_ty0, m_py0);
                    invalidate();
                }
                break;

        }
        return true;
    }
    /**
     * On finger up, adds a text annotation at that page point on m_page_no and reports the last
     * annotation as selected. All other actions are consumed without effect.
     */
    public boolean handleNoteTouch(MotionEvent e) {
        if (m_mode != MODE_NOTE)
            return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                float pt[] = new float[2];
                pt[0] = toPageX(e.getX());
                pt[1] = toPageY(e.getY());
                Page page = m_doc.GetPage(m_page_no);
                if (page != null) {
                    page.AddAnnotText(pt);
                    m_view.updateVisibleTiles(m_ref, m_sx, m_sy, m_vw, m_vh);

                    Page.Annotation myAnnot = page.GetAnnot(page.GetAnnotCount() - 1);
                    Log.e("testAnnotPage", myAnnot.GetIndexInPage() + "");

                    if (m_listener != null) {
                        m_listener.onPageJumped(m_page_no);
                        m_listener.onAnnotationSelected(m_page_no, myAnnot);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (handlePinchTouch(event)) {
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            } else if (m_mode == MODE_SCROLL) {
                boolean flag = handleScrollTouch(event);
                getParent().requestDisallowInterceptTouchEvent(flag);

                return flag;
            } else if (m_mode == MODE_INK) {
                boolean flag = handleInkTouch(event);
                getParent().requestDisallowInterceptTouchEvent(flag);

                return flag;
            } else if(m_mode == MODE_NOTE){
                boolean flag = handleNoteTouch(event);
                getParent().requestDisallowInterceptTouchEvent(flag);
                return flag;
            }else {
                boolean flag = handleIdleTouch(event);
                getParent().requestDisallowInterceptTouchEvent(flag);

                return flag;
            }
        }catch (Exception e) {
            return false;
        }

    }

    /**
     * Busy while any tile is not ready; with no tiles there is nothing to wait for.
     */
    public boolean isBusy() {
        if (m_view == null)
            return false;
        return !m_view.isAllTilesReady();
    }

    /**
     * Ends the cached-bitmap drawing started by a pinch, so onDraw goes back to drawWithAnnots.
     */
    public void resetDrawMode() {
        if (m_view != null) {
            m_view.releaseCacheBitmap();
            m_cache_flag = false;
            invalidate();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        releaseResources();
        super.finalize();
    }

    public int getMode() {
        return m_mode;
    }

    /**
     * Sets the mode without preparing any per-mode state; ink mode, for example, also needs
     * setInkCode(0).
     */
    public void setMode(int status) {
        this.m_mode = status;
    }

    /**
     * Code 0 starts a stroke recorder with the global ink width. Code 1 maps the screen-space ink
     * to page space with the view matrix at the current scroll, adds it as an annotation and
     * rebuilds the tiles. The ink is destroyed either way. Other codes do nothing.
     */
    public void setInkCode(int code) {
        if (code == 0) {// start
            m_ink = new Ink(Global.inkWidth);
        } else if (code == 1) { // end
            if (m_view != null) {
                Matrix mat;
                Page page = m_doc.GetPage(m_page_no);
                if (page != null) {
                    mat = m_view.createViewMatrix(m_sx, m_sy);
                    mat.TransformInk(m_ink);
                    page.AddAnnotInk(m_ink);
                    // The page and matrix are released right after the ink is added; the tiles are
                    // rebuilt afterwards.
                    page.Close();
                    mat.Destroy();
                    m_view.buildTiles(m_ref, true);
                    m_view.updateVisibleTiles(m_ref, m_sx, m_sy, m_vw, m_vh);
                }
            }


            if (m_ink != null) m_ink.Destroy();
            m_ink = null;
        }
    }

    /**
     * Needs m_view, which exists only after updateFitZoom has run with a document and a view size.
     */
    public void redrawPage() {
        m_view.updateVisibleTiles(m_ref, m_sx, m_sy, m_vw, m_vh);
    }

    protected interface PageCallback {}
}
