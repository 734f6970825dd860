package com.nornetro.android.app.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nornetro.android.app.callback.PdfAnnotationListener;
import com.nornetro.android.app.model.PageInfo;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Ink;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.view.AbstractPageView;
import com.radaee.view.FacingPageView;
import com.radaee.view.PageView;
import com.radaee.view.TextSelection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The reader: shows the document in a FacingPageView (one page, or in view mode 6 the cover and then
 * pairs of pages) and adds text selection and highlights, notes, ink and lines, and search, telling a
 * PdfAnnotationListener what happens.
 */
public class PDFReader extends View implements AbstractPageView.PageCallback {
	private final FacingPageView view;
	private Document document;
	private PdfAnnotationListener listener;
	private String pdfFilename;
	/**
	 * -1 means no jump is waiting for the view to get a size.
	 */
	private int pendingPage = -1;
	private boolean noteMode;
	private boolean lineMode;
	private Ink ink;
	/**
	 * The first touch of the drawing, -1 until there is one; it picks the page the ink is added
	 * to.
	 */
	private float inkX;
	private float inkY;
	private Page.Annotation annotation;
	private PageView annotationPage;

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
		view = new FacingPageView(context);
	}

	public void setPdfFilename(String pdfFilename) {
		this.pdfFilename = pdfFilename;
	}

	/** viewMode 6 shows the cover alone and then two pages side by side, other modes one page. */
	public void open(Document doc, boolean rightToLeft, PdfAnnotationListener listener, int viewMode) {
		document = doc;
		this.listener = listener;
		Global.def_view = viewMode;
		// pairs[0] stays false so the cover stands alone; in mode 6 every later page may pair,
		// e.g. cover, 2-3, 4-5.
		boolean[] pairs = new boolean[doc.GetPageCount()];
		for (int i = 1; i < pairs.length; i++) pairs[i] = viewMode == 6;
		view.open(doc, 10, 0xFF808080, this);
		view.setPageLayout(null, pairs, rightToLeft, false);
		// The current size is handed on at once, because no onSizeChanged may follow if the view
		// is already laid out.
		view.onSizeChanged(getWidth(), getHeight());
	}

	public void close() {
		view.close();
		document = null;
	}

	public void goToPage(int page) {
		// Before layout there is no size to center a page in, so the jump waits for onSizeChanged.
		if (getWidth() > 0 && getHeight() > 0) view.jumpToPage(page);
		else pendingPage = page;
	}

	public void refresh() {
		view.refresh();
		invalidate();
	}

	public PageView getPageView(int page) {
		return view.getPageView(page);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		view.onSizeChanged(w, h);
		if (pendingPage >= 0 && w > 0 && h > 0) {
			view.jumpToPage(pendingPage);
			pendingPage = -1;
		}
	}

	@Override
	public void computeScroll() {
		view.computeScroll();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		view.onDraw(canvas);
		if (ink != null) ink.OnDraw(canvas, 0, 0);
	}

	/** In ink or line mode a touch draws; otherwise the page view takes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (ink == null) return view.onTouchEvent(event);
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Only the first touch is recorded, so a drawing of many strokes lands on the page
				// where it began.
				if (inkX < 0) {
					inkX = x;
					inkY = y;
				}
				ink.OnDown(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				// In line mode moves are ignored, so each stroke runs straight from its down point
				// to its up point.
				if (!lineMode) ink.OnMove(x, y);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				ink.OnUp(x, y);
				break;
			default:
				break;
		}
		invalidate();
		return true;
	}

	public boolean getPDFInkMode() {
		return ink != null && !lineMode;
	}

	public boolean getPDFLineMode() {
		return ink != null && lineMode;
	}

	/**
	 * Code 0 starts drawing; code 1 adds what was drawn to the page under its first point as an ink
	 * annotation.
	 */
	public void toggleInk(int code) {
		if (code == 0) {
			ink = new Ink(Global.inkWidth);
			inkX = inkY = -1;
			view.setMode(AbstractPageView.MODE_INK);
		} else if (ink != null) {
			// When nothing was drawn, or the first point is off every page, the ink is dropped
			// without an annotation.
			PageView page = inkX < 0 ? null : view.getPageViewAt(inkX, inkY);
			if (page != null) {
				// The inverse matrix turns view coordinates, with the scroll, into page
				// coordinates before the ink is added.
				Matrix mat = page.getInverseMatrix(view.getScrollX(), view.getScrollY());
				mat.TransformInk(ink);
				mat.Destroy();
				if (document.GetPage(page.getPageIndex()).AddAnnotInk(ink)) edited(page.getPageIndex());
			}
			ink.Destroy();
			ink = null;
			view.setMode(AbstractPageView.MODE_NONE);
		}
		lineMode = false;
		invalidate();
	}

	/** Like toggleInk, but each stroke is a straight line from where it starts to where it ends. */
	public void toggleLine(int code) {
		toggleInk(code);
		// Set after toggleInk, which clears lineMode.
		lineMode = code == 0;
	}

	public boolean getPDFSelectMode() {
		return view.getMode() == AbstractPageView.MODE_SELECT;
	}

	public void toggleSelect() {
		view.clearSelection();
		// The selection is cleared either way, so leaving select mode leaves nothing selected.
		view.setMode(getPDFSelectMode() ? AbstractPageView.MODE_NONE : AbstractPageView.MODE_SELECT);
		noteMode = false;
		invalidate();
	}

	public boolean getPDFNote() {
		return noteMode;
	}

	/** In note mode a tap adds a note where it lands. */
	public void toggleNote() {
		noteMode = !noteMode;
		// Turning note mode on ends select mode; turning it off changes no mode.
		if (noteMode) view.setMode(AbstractPageView.MODE_NONE);
	}

	/** Highlights the selected text; type is a markup code (TextSelection.markupColor). */
	public boolean addMarkup(int type) {
		int page = view.addMarkup(TextSelection.markupColor(type));
		if (page >= 0) listener.onPageJumped(page);
		return page >= 0;
	}

	public void setAnnotation(Page.Annotation annotation) {
		this.annotation = annotation;
	}

	public void setAnnotationPage(PageView page) {
		annotationPage = page;
	}

	/** Asks the listener to edit the annotation set with setAnnotation. */
	public void performAnnotation() {
		if (annotation != null) listener.onNoteRequested();
	}

	/** The note edit is over: its page is drawn anew and note mode ends. */
	public void endAnnotation() {
		if (annotationPage != null) edited(annotationPage.getPageIndex());
		annotation = null;
		annotationPage = null;
		noteMode = false;
		invalidate();
	}

	private void edited(int page) {
		view.refreshPage(page);
		listener.onPageJumped(page);
	}

	public boolean canSave() {
		return document != null && document.CanSave();
	}

	public boolean save() {
		return document.Save();
	}

	public void findStart(String text, boolean matchCase, boolean wholeWord) {
		view.findStart(text, matchCase, wholeWord);
	}

	public void find(int dir) {
		view.find(dir);
	}

	public void setCurrentFind(PageInfo info) {
		view.setCurrentFind(info);
		invalidate();
	}

	/** Renders the page into a PNG among the engine's temporary files and returns its path, or null. */
	public String getPageImagePath(int page) {
		if (document == null || page < 0 || page >= document.GetPageCount()) return null;
		// Renders at twice the page size: a 600 x 800 page gives a 1200 x 1600 bitmap.
		float scale = 2;
		Bitmap bitmap = Bitmap.createBitmap((int) (document.GetPageWidth(page) * scale), (int) (document.GetPageHeight(page) * scale), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Page pdfPage = document.GetPage(page);
		// The negative y scale with an offset of the bitmap height flips the page vertically into
		// the bitmap.
		pdfPage.RenderToBmp(bitmap, new Matrix(scale, -scale, 0, bitmap.getHeight()));
		pdfPage.Close();
		// Named after the PDF and the 1-based page: page 0 of "book.pdf" gives "book.pdf_1.png"; a
		// later call overwrites it.
		File file = new File(Global.GetTmpPath(), new File(pdfFilename).getName() + "_" + (page + 1) + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			bitmap.recycle();
		}
		return file.getAbsolutePath();
	}

	@Override
	public void onPageIndexChanged(int pageIndex) {
		// A negative index, when no page is in the middle, is not reported.
		if (listener != null && pageIndex >= 0) listener.onPageChanged(pageIndex);
	}

	/**
	 * In note mode the tap adds a note; otherwise a link is followed, a note opened for editing, and a
	 * tap elsewhere is passed on as a dismiss.
	 */
	@Override
	public boolean onSingleTap(float x, float y) {
		PageView page = view.getPageViewAt(x, y);
		if (page == null || listener == null) return false;
		int index = page.getPageIndex();
		float px = page.viewToPageX(x, view.getScrollX());
		float py = page.viewToPageY(y, view.getScrollY());
		// Taps in the gap beside a page count as off it: no note is added and no annotation is
		// looked up.
		boolean onPage = px >= 0 && py >= 0 && px <= document.GetPageWidth(index) && py <= document.GetPageHeight(index);
		Page pdfPage = document.GetPage(index);
		if (noteMode && onPage) {
			pdfPage.AddAnnotText(new float[] { px, py });
			// The new note is the page's last annotation.
			listener.onAnnotationAdded(page, pdfPage.GetAnnot(pdfPage.GetAnnotCount() - 1));
			return true;
		}
		Page.Annotation annot = onPage ? pdfPage.GetAnnotFromPoint(px, py) : null;
		// Type 2 leads to its page when it has a destination, and otherwise to its URI.
		if (annot != null && annot.GetType() == 2) {
			if (annot.GetDest() >= 0) goToPage(annot.GetDest());
			else listener.onLinkSelected(annot.GetURI());
		} else if (annot != null && annot.GetType() == 1) {
			listener.onAnnotationRemoved(page, annot);
		} else {
			listener.onDismiss();
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		return false;
	}

	@Override
	public void onLongPress(float x, float y) {
	}

	@Override
	public void onSelectStart() {
	}

	/** The text selected is handed to the listener to act on. */
	@Override
	public void onSelectEnd(float x, float y) {
		String text = view.getSelectedText();
		if (text != null && listener != null) listener.onSearch(text);
	}

	@Override
	public void onOpen() {
		if (listener != null) listener.onOpen();
	}

	@Override
	public void onClose() {
		if (listener != null) listener.onClose();
	}

	@Override
	public void onFound(boolean found) {
	}

	@Override
	public void onFindResults(ArrayList<PageInfo> results) {
		if (listener != null) listener.onSearchResults(results);
	}

	@Override
	public void onLayoutChanged(boolean zoomed) {
		postInvalidate();
	}

	@Override
	public void drawOverlay(Canvas canvas, PageView page) {
	}

	/** Marks both ends of the selection. */
	@Override
	public void drawSelection(Canvas canvas, int[] rects, int[] handles) {
		if (handles == null) return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		// handles holds two x,y pairs: the start at 0-1 and the end at 2-3.
		canvas.drawCircle(handles[0], handles[1], 8, paint);
		canvas.drawCircle(handles[2], handles[3], 8, paint);
	}
}
