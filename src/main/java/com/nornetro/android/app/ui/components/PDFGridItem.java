/*
 * Shows one page thumbnail above a "Page N" label and renders that thumbnail off the UI thread.
 * attachThumb builds both views around a shared placeholder bitmap and queues the item on a
 * PdfItemThread. renderThumb, run there, renders the page into a bitmap with the page's aspect
 * ratio, stores it as thumbBitmap when the render finished, and closes the page, after which
 * rebuildViews shows it. setPageNo, setPage, pageWidth and pageHeight must be set before these
 * run. The synchronized methods guard page and thumbBitmap against cancelRender, and readyFlag
 * with waitingFlag lets this item's renderThumb calls pass one at a time.
 */
package com.nornetro.android.app.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.nornetro.android.app.R;
import com.nornetro.android.app.utility.PdfItemThread;

public class PDFGridItem extends LinearLayout {
    private ImageView imageView;
    private TextView labelView;
    private int pageNo;
    private Page page;
    private Bitmap thumbBitmap;
    private boolean readyFlag = false;
    private boolean waitingFlag = false;
    private boolean cancelledFlag = false;
    public float pageWidth;
    public float pageHeight;
    static int textColor = -42737;
    /**
     * Static, so it is decoded once and shared by every item; cancelRender therefore never
     * recycles it.
     */
    static Bitmap defaultThumb = null;

    public PDFGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
        setOrientation(LinearLayout.VERTICAL);

        if(defaultThumb == null)
            defaultThumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.file04);
        // No renderer is waiting yet, so this sets readyFlag and the first waitForTurn returns
        // without blocking.
        signalReady();
    }

    private synchronized void signalReady()
    {
        if(waitingFlag)
            notify();
        else
            readyFlag = true;
    }

    public synchronized void setPage(Page p)
    {
        page = p;
    }

    private synchronized void applyRender(Page p, Bitmap bmp)
    {
        page = p;
        if (bmp != null)
            thumbBitmap = bmp;
    }

    public synchronized void rebuildViews() {
        // remove previously added views
        removeAllViews();

        // create new image view based on the current thumbBitmap
        imageView = new ImageView(getContext());
        imageView.setImageBitmap(thumbBitmap);
        addView(imageView);
        // labelView is created by attachThumb, which has to run first.
        addView(labelView);
    }

    public void attachThumb(PdfItemThread thread) {
        labelView = new TextView(getContext());
        labelView.setText("Page " + (pageNo + 1));
        labelView.setSingleLine(true);
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        labelView.setTextColor(textColor);
        labelView.setBackgroundColor(Color.WHITE);

        imageView = new ImageView(getContext());
        thumbBitmap = defaultThumb;
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(thumbBitmap);
        addView(imageView);
        addView(labelView);

        thread.enqueue(this);
    }

    public boolean renderThumb() // run in background thread
    {
        if(cancelledFlag)
            return false;
        waitForTurn();
        // A cancel that arrived while waiting still passes the turn on through signalReady, so a
        // later renderThumb is not left blocked.
        if(cancelledFlag) {
            signalReady();
            return false;
        }

        Page p = page;
        applyRender(page,null);

        int thumb_cx = thumbBitmap.getWidth();
        int thumb_cy = thumbBitmap.getHeight();
        // Example: a 120 px wide thumbBitmap and a 600 by 800 page give scale 0.2 and thumb_cy2
        // 160, so the thumb keeps the page's 3:4 ratio.
        float scale = thumb_cx / pageWidth;
        int thumb_cy2 = Math.round(pageHeight * scale);

        Bitmap tmpBmp = null;
        try {
            tmpBmp = Bitmap.createBitmap(thumb_cx, thumb_cy, Bitmap.Config.ARGB_8888); // temp Bmp with same size as thumb
            Bitmap tmpThumb = Bitmap.createBitmap(thumb_cx, thumb_cy2, Bitmap.Config.ARGB_8888); // temp thumb with correct thumbnail ratio
            tmpBmp.eraseColor(Color.TRANSPARENT);
            tmpThumb.eraseColor(Color.TRANSPARENT);

            if(!p.RenderThumb(tmpThumb)) // invoke internal provided thumbnail rendering
            {
                // fall back to rendering the page over a white paper
                Canvas canvas = new Canvas(tmpThumb);
                Paint paint = new Paint();
                paint.setARGB(0xFF, 0xFF,0xFF,0xFF); //set paper to white
                canvas.drawRect((thumb_cx - pageWidth*scale)/2,(thumb_cy2 - pageHeight*scale)/2,thumb_cx +pageWidth*scale, (thumb_cy2 +pageHeight*scale)/2, paint);

                // With those numbers the offsets are (120 - 120) / 2 = 0 and (160 + 160) / 2 =
                // 160.
                Matrix mat = new Matrix(scale, -scale, (thumb_cx - pageWidth * scale) / 2, (thumb_cy2 + pageHeight * scale) / 2); // centralize page in thumb image
                p.RenderToBmp(tmpThumb, mat);
                mat.Destroy();
                if (!page.RenderIsFinished()) {
                    // rendering did not finish, drop both bitmaps
                    tmpBmp.recycle();
                    tmpBmp = null;
                    tmpThumb.recycle();
                    tmpThumb = null;
                }
            }

            // With page cleared, a later cancelRender no longer calls RenderCancel on the page
            // that is closed next.
            applyRender(null, tmpThumb); // clears the page and keeps the last drawn thumb
            p.Close();
        }
        catch (Exception e) {
            e.printStackTrace();
            tmpBmp = null;
        }

        signalReady();
        // tmpBmp only records success: it is null after an unfinished render or an exception.
        return tmpBmp != null;
    }

    /**
     * Takes the single turn if readyFlag holds it, otherwise waits for signalReady's notify; an
     * exception is printed and the render proceeds.
     */
    private synchronized void waitForTurn()
    {
        try {
            if(readyFlag)
                readyFlag = false;
            else {
                waitingFlag = true;
                wait();
                waitingFlag = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    /**
     * Stops a render in progress and frees the rendered bitmap; renderThumb checks cancelledFlag
     * before and after it waits for its turn.
     */
    public synchronized void cancelRender()
    {
        cancelledFlag = true;
        if (page != null)
            page.RenderCancel();
        // The shared placeholder must survive, so only a rendered bitmap is recycled.
        if(thumbBitmap != defaultThumb && thumbBitmap != null) {
            thumbBitmap.recycle();
            thumbBitmap = null;
        }
    }
}
