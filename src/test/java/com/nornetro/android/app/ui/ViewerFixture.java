package com.nornetro.android.app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.R;
import com.nornetro.android.app.TestPdf;
import com.nornetro.android.app.model.IssueType;
import com.nornetro.android.app.model.ItemStatus;
import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.ui.components.PDFReader;
import com.radaee.view.PageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/**
 * A downloaded issue on disk (its PDF from TestPdf and the .xml beside it, as the download leaves
 * them) in the library, and the viewer started with the Intent LibraryFragment.openPdf builds.
 */
class ViewerFixture {
	final LibraryItem item = new LibraryItem();
	final File pdf;
	ActivityController<PDFViewerActivity> controller;
	PDFViewerActivity activity;

	ViewerFixture() throws Exception {
		item.setItemId("5001");
		item.setPbnId("77");
		item.setTitle("Harbour Gazette 12");
		item.parseDate("2024-05-01");
		item.setIssueType(IssueType.values()[0]);
		item.setStatus(ItemStatus.DOWNLOADEDNEW);
		item.setFormat("pdf");
		AppHelper.getInstance().getDatabaseHelper().insertItem(item);
		pdf = new File(item.getDirectory(), "gazette12.pdf");
		TestPdf.write(pdf);
		// The .xml beside the PDF is left the way a download leaves it; its content is minimal.
		new FileWriter(new File(item.getDirectory(), "gazette12.xml")).append("<issue/>").close();
	}

	/** Starts the viewer as LibraryFragment.openPdf does, and draws it once. */
	PDFViewerActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFViewerActivity.class);
		intent.putExtra("READPOINT_PUB_ISSUE_ID", item.getItemId());
		// Throws if the issue directory lists no files.
		intent.putExtra("READPOINT_ISSUE_FILENAME", (String) item.listLocalFiles().get(0));
		intent.putExtra("READPOINT_PUB_ISSUE_NAME", item.getTitle());
		controller = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup();
		activity = controller.get();
		draw();
		return activity;
	}

	void close() {
		controller.pause().stop().destroy();
	}

	/** Lets a second pass, then draws the window, as the screen would. */
	void draw() {
		// Moves the looper clock 1.5 s so delayed posts run. The first draw may post work, such as
		// rendering, that the idle runs, and the second draw shows the result. createBitmap throws
		// if the window has a zero width or height.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Presses the control with that id and lets its work run. */
	void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String pageLabel() {
		return ((android.widget.TextView) activity.findViewById(R.id.testTextView)).getText().toString();
	}

	PDFReader reader() {
		return activity.findViewById(R.id.viewer_content);
	}

	/** Where the page point (x, y), in PDF units, is on the portrait reader while it shows that page. */
	float[] onReader(int page, float x, float y) {
		PageView view = reader().getPageView(page);
		// Pages lie one reader width apart on x, so subtracting page * width gives the screen
		// point while that page is shown. For example, with the reader 480 wide and page 1's
		// offset at 500, the result starts at 20.
		return new float[] { view.getOffsetX() - page * reader().getWidth() + view.scaleToView(x), view.getOffsetY() + view.pageYToView(y) };
	}

	/** A finger moving over the view through the given points (x, y, x, y, ...). */
	static void drag(View view, float... points) {
		long down = SystemClock.uptimeMillis();
		// Every event shares one down time. The event time grows 10 ms per float index, so the
		// second point comes 20 ms after the first and the third 40 ms after. The last pair is the
		// ACTION_UP, and an odd count of floats is not supported.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
		for (int i = 2; i < points.length; i += 2)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, i + 2 < points.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, points[i], points[i + 1], 0));
	}

	static void tap(View view, float x, float y) {
		// A tap is a down and an up at the same point. The 500 ms of looper time lets anything the
		// view posts with a delay of up to that length run.
		drag(view, x, y, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
