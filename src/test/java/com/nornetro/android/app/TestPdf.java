/*
 * Builds a small PDF with PDFBox for the app's tests. Each entry in PAGES becomes one 400 by 500
 * point page, with its lines drawn 40 points apart from near the top. A URI link is placed on the
 * first page. The second page gets an AcroForm: a text field holding a preset value, and a push
 * button whose widget covers the upper half of the page and submits the form to SUBMIT. The caller
 * passes the target file; write saves and closes the document itself.
 */
package com.nornetro.android.app;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDSimpleFileSpecification;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionSubmitForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Writes the test issue's PDF: a few pages of real text, a link on the first page, and on the second
 * a form with a filled field and a button over the page's upper half that submits it.
 */
public class TestPdf {
	/**
	 * Each inner array holds one page's lines in drawing order. The form code below puts its
	 * button on the second page, so the array needs at least two pages.
	 */
	public static final String[][] PAGES = {
			{ "Spring issue of the harbour gazette", "Read the full story online" },
			{ "Ocean currents shape the weather", "Fishermen watch the tides" },
			{ "Lighthouse keepers of the north", "The lamp burns every night" },
			{ "Letters from our readers", "Ocean swimming in winter" } };
	public static final String LINK = "http://www.example.com/story";
	public static final String SUBMIT = "http://www.example.com/letters";

	public static void write(File file) throws IOException {
		PDDocument doc = new PDDocument();
		for (String[] lines : PAGES) {
			PDPage page = new PDPage(new PDRectangle(400, 500));
			doc.addPage(page);
			PDPageContentStream content = new PDPageContentStream(doc, page);
			content.beginText();
			content.setFont(PDType1Font.HELVETICA, 18);
			// Text starts 40 points from the left and 420 from the bottom. Each later line moves
			// down 40, so the second line's baseline is at 380.
			content.newLineAtOffset(40, 420);
			for (String line : lines) {
				content.showText(line);
				content.newLineAtOffset(0, -40);
			}
			content.endText();
			content.close();
		}
		PDAnnotationLink link = new PDAnnotationLink();
		// The rectangle starts at (40, 370) and is 250 by 24, so it spans y 370 to 394. That
		// covers the second line at baseline 380, not the first.
		link.setRectangle(new PDRectangle(40, 370, 250, 24));
		PDActionURI action = new PDActionURI();
		action.setURI(LINK);
		link.setAction(action);
		doc.getPage(0).getAnnotations().add(link);
		PDAcroForm form = new PDAcroForm(doc);
		doc.getDocumentCatalog().setAcroForm(form);
		PDTextField reader = new PDTextField(form);
		reader.setPartialName("reader");
		// The value is written straight into the field dictionary's V entry rather than through
		// setValue, so no appearance stream is built for it.
		reader.getCOSObject().setString(COSName.V, "Ann");
		PDPushButton send = new PDPushButton(form);
		send.setPartialName("send");
		PDAnnotationWidget button = send.getWidgets().get(0);
		// Lower-left corner (0, 250), 400 wide and 250 high: the top half of the 500-point page.
		button.setRectangle(new PDRectangle(0, 250, 400, 250));
		PDActionSubmitForm submit = new PDActionSubmitForm();
		submit.setFile(new PDSimpleFileSpecification(new COSString(SUBMIT)));
		button.setAction(submit);
		// The widget has to be listed in the page's annotations as well as belong to the field, or
		// it appears on no page.
		doc.getPage(1).getAnnotations().add(button);
		// Both fields are added at the form's top level, without a parent field.
		form.getFields().addAll(Arrays.asList(reader, send));
		doc.save(file);
		doc.close();
	}
}
