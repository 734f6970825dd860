/*
 * Robolectric tests, with native graphics, that open a downloaded issue in the viewer through
 * ViewerFixture, annotate its first page by touch and through the annotation dialogs, then reload
 * the PDF from disk with PDFBox to check what the viewer saved. Touches are given in PDF page
 * units and turned into reader pixels by ViewerFixture.onReader. Every expected list starts with a
 * Link entry that is already in the file and stays after the note is deleted, so each assertion
 * checks only what is added or removed beside it.
 */
package com.nornetro.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.nornetro.android.app.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFAnnotationsTest {
	private ViewerFixture viewer;

	@Before
	public void setUp() throws Exception {
		viewer = new ViewerFixture();
		viewer.open();
	}

	/**
	 * Converts page 0's point (x, y) in PDF units to reader pixels and taps there, so the same
	 * page spot is hit again when a saved note is reopened.
	 */
	private void tapPage(float x, float y) {
		float[] at = viewer.onReader(0, x, y);
		ViewerFixture.tap(viewer.reader(), at[0], at[1]);
	}

	/**
	 * The dialog most recently shown; it must be read after the touch that opens one.
	 */
	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks the button, then idles the main looper so work the click posts runs before the next
	 * step reads the file.
	 */
	private void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The annotations of the first page as the saved file holds them, as "Subtype:contents". */
	private List<String> savedAnnotations() throws Exception {
		// Reads the same File the fixture wrote, so it sees what the viewer saved, not what it
		// holds in memory.
		PDDocument doc = PDDocument.load(viewer.pdf);
		List<String> found = new ArrayList<String>();
		for (PDAnnotation annot : doc.getPage(0).getAnnotations()) {
			// Annotations that are not markup, or have no subject, list as their subtype alone.
			// Example: a Text note with subject Tides and contents Check the tables lists as
			// Text:Tides/Check the tables.
			String subject = annot instanceof PDAnnotationMarkup ? ((PDAnnotationMarkup) annot).getSubject() : null;
			found.add(annot.getSubtype() + (subject != null ? ":" + subject + "/" + annot.getContents() : ""));
		}
		doc.close();
		return found;
	}

	@Test
	public void selectedTextIsHighlightedInTheSavedFile() throws Exception {
		// Selection mode is turned on first, so the drag from x 42 to 160 along y 425 is read as a
		// text selection; the last assertion checks the mode is left again.
		viewer.click(R.id.selectionButton);
		float[] from = viewer.onReader(0, 42, 425);
		float[] to = viewer.onReader(0, 160, 425);
		ViewerFixture.drag(viewer.reader(), from[0], from[1], to[0], to[1]);
		shadowOf(Looper.getMainLooper()).idle();
		dialog().findViewById(R.id.rad_highlight).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[Link, Highlight]", savedAnnotations().toString());
		assertTrue(!viewer.reader().getPDFSelectMode());
	}

	@Test
	public void aNoteIsAddedEditedAndDeleted() throws Exception {
		// In text mode a tap at page point (200, 250) opens the dialog for a note's subject and
		// contents.
		viewer.click(R.id.textButton);
		tapPage(200, 250);
		((EditText) dialog().findViewById(R.id.txt_subj)).setText("Tides");
		((EditText) dialog().findViewById(R.id.txt_content)).setText("Check the tables");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[Link, Text:Tides/Check the tables]", savedAnnotations().toString());

		viewer.draw();
		// The same page point again hits the saved note: the dialog opens with its stored
		// contents, as the next line checks.
		tapPage(200, 250);
		assertEquals("Check the tables", ((EditText) dialog().findViewById(R.id.txt_content)).getText().toString());
		((EditText) dialog().findViewById(R.id.txt_content)).setText("Check the tide tables");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[Link, Text:Tides/Check the tide tables]", savedAnnotations().toString());

		viewer.draw();
		tapPage(200, 250);
		// The neutral button deletes the note, leaving only the Link in the file.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("[Link]", savedAnnotations().toString());
	}

	@Test
	public void inkDrawnOnAPageIsSaved() throws Exception {
		// The first click starts drawing and the second ends it; only after the second is the Ink
		// annotation in the file.
		viewer.click(R.id.drawButton);
		float[] a = viewer.onReader(0, 100, 200);
		float[] b = viewer.onReader(0, 200, 150);
		float[] c = viewer.onReader(0, 300, 200);
		// One stroke from (100, 200) through (200, 150) to (300, 200) in page units: a down, one
		// move and an up.
		ViewerFixture.drag(viewer.reader(), a[0], a[1], b[0], b[1], c[0], c[1]);
		viewer.click(R.id.drawButton);
		assertEquals("[Link, Ink]", savedAnnotations().toString());
	}
}
