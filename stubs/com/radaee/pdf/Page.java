// Stand-in for the native PDF engine's page (the engine is not served): rendering, text characters and
// search, and annotations, done with PDFBox. Page units have their origin at the page's lower left, y up.
package com.radaee.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionResetForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionSubmitForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the engine's page with PDFBox and the shared Document: it renders through the
 * document's renderer, reads a page's characters and their rectangles with a text stripper, and
 * lists, adds and removes annotations on the PDFBox page while holding the document's lock. Text
 * calls load the characters on first use, so here they also work without a prior ObjsStart. Page
 * units are taken relative to the crop box's lower left, which add and the hit test convert back
 * to PDF user space. Close here only drops the cached text.
 */
public class Page {
	private static final String[] TYPES = { "Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon",
			"PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup",
			"FileAttachment", "Sound", "Movie", "Widget", "Screen", "PrinterMark", "TrapNet", "Watermark", "3D" };

	private final Document doc;
	private final int index;
	private Text text;
	private volatile boolean canceled;
	private boolean finished;
	private float reflowScale;
	private boolean reflowNight;

	Page(Document doc, int index) {
		this.doc = doc;
		this.index = index;
	}

	public void Close() {
		text = null;
	}

	// ---- rendering ----

	public void RenderPrePare(DIB dib) {
		java.util.Arrays.fill(dib.pixels, 0xFFFFFFFF);
	}

	public boolean Render(DIB dib, Matrix mat) {
		return render(dib.pixels, dib.width, dib.height, mat);
	}

	public boolean RenderToBmp(Bitmap bitmap, Matrix mat) {
		BMP bmp = new BMP();
		bmp.Create(bitmap);
		boolean ok = render(bmp.pixels, bmp.width, bmp.height, mat);
		bmp.Free(bitmap);
		return ok;
	}

	/** The PDFs have no embedded thumbnails here, so callers draw the page itself. */
	public boolean RenderThumb(Bitmap bitmap) {
		return false;
	}

	public boolean RenderThumbToDIB(DIB dib) {
		return false;
	}

	public void RenderCancel() {
		canceled = true;
	}

	public boolean RenderIsFinished() {
		return finished;
	}

	private boolean render(int[] pixels, int w, int h, Matrix mat) {
		finished = !canceled && doc.render(index, pixels, w, h, mat) && !canceled;
		return finished;
	}

	/** Reflow here lays the page out at the given width as it is drawn; returns the height in pixels. */
	public float ReflowStart(int width, float height, boolean nightMode) {
		reflowScale = width / doc.GetPageWidth(index);
		reflowNight = nightMode;
		return doc.GetPageHeight(index) * reflowScale;
	}

	public void ReflowToBmp(Bitmap bitmap, int x, int y) {
		BMP bmp = new BMP();
		bmp.Create(bitmap);
		render(bmp.pixels, bmp.width, bmp.height, new Matrix(reflowScale, -reflowScale, x, y + doc.GetPageHeight(index) * reflowScale));
		if (reflowNight) bmp.Invert();
		bmp.Free(bitmap);
	}

	// ---- text ----

	public void ObjsStart() {
		text = doc.text(index);
	}

	private Text text() {
		if (text == null) ObjsStart();
		return text;
	}

	public int ObjsGetCharCount() {
		return text().chars.length();
	}

	/** rect is left, bottom, right, top in page units. */
	public void ObjsGetCharRect(int charIndex, float[] rect) {
		float[] r = text().rects.get(charIndex);
		System.arraycopy(r, 0, rect, 0, 4);
	}

	public String ObjsGetString(int from, int to) {
		String chars = text().chars;
		return chars.substring(Math.max(0, from), Math.min(Math.max(from, to), chars.length()));
	}

	/** The character under pt, or else the nearest one; -1 on a page without text. */
	public int ObjsGetCharIndex(float[] pt) {
		int best = -1;
		float bestDistance = Float.MAX_VALUE;
		for (int i = 0; i < text().rects.size(); i++) {
			float[] r = text.rects.get(i);
			float dx = Math.max(Math.max(r[0] - pt[0], pt[0] - r[2]), 0);
			float dy = Math.max(Math.max(r[1] - pt[1], pt[1] - r[3]), 0);
			float distance = dx * dx + dy * dy;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return best;
	}

	public Finder FindOpen(String key, boolean matchCase, boolean wholeWord) {
		String chars = text().chars;
		if (!matchCase) {
			chars = chars.toLowerCase(Locale.ROOT);
			key = key.toLowerCase(Locale.ROOT);
		}
		ArrayList<Integer> found = new ArrayList<Integer>();
		for (int at = chars.indexOf(key); key.length() > 0 && at >= 0; at = chars.indexOf(key, at + 1)) {
			int end = at + key.length();
			if (!wholeWord || ((at == 0 || !Character.isLetterOrDigit(chars.charAt(at - 1)))
					&& (end == chars.length() || !Character.isLetterOrDigit(chars.charAt(end))))) {
				found.add(at);
			}
		}
		return new Finder(found);
	}

	public static class Finder {
		private final ArrayList<Integer> starts;

		Finder(ArrayList<Integer> starts) {
			this.starts = starts;
		}

		public int GetCount() {
			return starts.size();
		}

		public int GetFirstChar(int i) {
			return i >= 0 && i < starts.size() ? starts.get(i) : -1;
		}

		/**
		 * Does nothing in this stub, since the matches are a plain Java list with nothing to free,
		 * unlike the engine's finder, whose Close releases its native search.
		 */
		public void Close() {
		}
	}

	static class Text {
		String chars;
		List<float[]> rects;

		static Text extract(PDDocument pdf, int index, final float pageHeight) {
			final StringBuilder chars = new StringBuilder();
			final ArrayList<float[]> rects = new ArrayList<float[]>();
			try {
				PDFTextStripper stripper = new PDFTextStripper() {
					@Override
					protected void writeString(String string, List<TextPosition> positions) {
						for (TextPosition tp : positions) {
							String unicode = tp.getUnicode();
							float size = tp.getFontSizeInPt() > 0 ? tp.getFontSizeInPt() : tp.getHeight();
							float w = tp.getWidth() / Math.max(unicode.length(), 1);
							float baseline = pageHeight - tp.getY();
							for (int k = 0; k < unicode.length(); k++) {
								chars.append(unicode.charAt(k));
								rects.add(new float[] { tp.getX() + k * w, baseline - 0.2f * size, tp.getX() + (k + 1) * w, baseline + 0.8f * size });
							}
						}
					}

					@Override
					protected void writeWordSeparator() {
						separator(' ');
					}

					@Override
					protected void writeLineSeparator() {
						separator('\n');
					}

					private void separator(char c) {
						float[] last = rects.isEmpty() ? new float[4] : rects.get(rects.size() - 1);
						chars.append(c);
						rects.add(new float[] { last[2], last[1], last[2], last[3] });
					}
				};
				stripper.setStartPage(index + 1);
				stripper.setEndPage(index + 1);
				stripper.getText(pdf);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Text text = new Text();
			text.chars = chars.toString();
			text.rects = rects;
			return text;
		}
	}

	// ---- annotations ----

	private PDPage pdPage() {
		return doc.pdf.getPage(index);
	}

	private List<PDAnnotation> annots() {
		try {
			return pdPage().getAnnotations();
		} catch (IOException e) {
			return new ArrayList<PDAnnotation>();
		}
	}

	public int GetAnnotCount() {
		synchronized (doc) {
			return annots().size();
		}
	}

	public Annotation GetAnnot(int i) {
		synchronized (doc) {
			List<PDAnnotation> list = annots();
			return i >= 0 && i < list.size() ? new Annotation(list.get(i)) : null;
		}
	}

	/** The topmost annotation (popups aside) whose rectangle holds the page point. */
	public Annotation GetAnnotFromPoint(float x, float y) {
		synchronized (doc) {
			List<PDAnnotation> list = annots();
			float ux = x + pdPage().getCropBox().getLowerLeftX();
			float uy = y + pdPage().getCropBox().getLowerLeftY();
			for (int i = list.size() - 1; i >= 0; i--) {
				PDAnnotation annot = list.get(i);
				if (!"Popup".equals(annot.getSubtype()) && annot.getRectangle() != null && annot.getRectangle().contains(ux, uy)) {
					return new Annotation(annot);
				}
			}
			return null;
		}
	}

	public boolean AddAnnotText(float[] pt) {
		PDAnnotationText note = new PDAnnotationText();
		note.setName(PDAnnotationText.NAME_NOTE);
		return add(note, new float[] { pt[0] - 10, pt[1] - 10, pt[0] + 10, pt[1] + 10 }, 0xFFFFD800);
	}

	/** Adds the ink's strokes, already in page units, as one ink annotation. */
	public boolean AddAnnotInk(Ink ink) {
		if (ink.strokes.isEmpty()) return false;
		float[] box = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		float[][] list = new float[ink.strokes.size()][];
		float dx = pdPage().getCropBox().getLowerLeftX(), dy = pdPage().getCropBox().getLowerLeftY();
		for (int s = 0; s < list.length; s++) {
			list[s] = ink.strokes.get(s).clone();
			for (int i = 0; i + 1 < list[s].length; i += 2) {
				list[s][i] += dx;
				list[s][i + 1] += dy;
				box = new float[] { Math.min(box[0], list[s][i]), Math.min(box[1], list[s][i + 1]), Math.max(box[2], list[s][i]), Math.max(box[3], list[s][i + 1]) };
			}
		}
		PDAnnotationMarkup annot = new PDAnnotationMarkup();
		annot.getCOSObject().setName(COSName.SUBTYPE, PDAnnotationMarkup.SUB_TYPE_INK);
		annot.setInkList(list);
		PDBorderStyleDictionary border = new PDBorderStyleDictionary();
		border.setWidth(ink.width);
		annot.setBorderStyle(border);
		float pad = ink.width;
		return add(annot, new float[] { box[0] - dx - pad, box[1] - dy - pad, box[2] - dx + pad, box[3] - dy + pad }, Ink.COLOR);
	}

	/** Highlights the characters first..last (either order) in color, one quad per line of text. */
	public boolean AddAnnotMarkup(int first, int last, int color) {
		if (first > last) {
			int t = first;
			first = last;
			last = t;
		}
		if (first < 0 || last >= ObjsGetCharCount()) return false;
		float dx = pdPage().getCropBox().getLowerLeftX(), dy = pdPage().getCropBox().getLowerLeftY();
		ArrayList<float[]> lines = new ArrayList<float[]>();
		for (int i = first; i <= last; i++) {
			float[] r = text.rects.get(i);
			if (text.chars.charAt(i) == '\n' || r[2] <= r[0]) continue;
			float[] line = lines.isEmpty() ? null : lines.get(lines.size() - 1);
			if (line != null && line[1] == r[1] && line[3] == r[3] && r[0] >= line[0]) {
				line[2] = Math.max(line[2], r[2]);
			} else {
				lines.add(r.clone());
			}
		}
		if (lines.isEmpty()) return false;
		float[] quads = new float[lines.size() * 8];
		float[] box = lines.get(0).clone();
		for (int i = 0; i < lines.size(); i++) {
			float[] r = lines.get(i);
			float[] quad = { r[0] + dx, r[3] + dy, r[2] + dx, r[3] + dy, r[0] + dx, r[1] + dy, r[2] + dx, r[1] + dy };
			System.arraycopy(quad, 0, quads, i * 8, 8);
			box = new float[] { Math.min(box[0], r[0]), Math.min(box[1], r[1]), Math.max(box[2], r[2]), Math.max(box[3], r[3]) };
		}
		PDAnnotationTextMarkup markup = new PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT);
		markup.setQuadPoints(quads);
		return add(markup, box, color);
	}

	private boolean add(PDAnnotationMarkup annot, float[] rect, int color) {
		synchronized (doc) {
			PDPage page = pdPage();
			float dx = page.getCropBox().getLowerLeftX(), dy = page.getCropBox().getLowerLeftY();
			annot.setRectangle(new PDRectangle(rect[0] + dx, rect[1] + dy, rect[2] - rect[0], rect[3] - rect[1]));
			annot.setColor(new PDColor(new float[] { ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f }, PDDeviceRGB.INSTANCE));
			annot.setConstantOpacity((color >>> 24) / 255f);
			annot.setPrinted(true);
			annot.setPage(page);
			List<PDAnnotation> list = annots();
			list.add(annot);
			page.setAnnotations(list);
			annot.constructAppearances(doc.pdf);
			return true;
		}
	}

	public class Annotation {
		private final PDAnnotation annot;

		Annotation(PDAnnotation annot) {
			this.annot = annot;
		}

		/** The annotation's subtype as its number in the PDF standard's list (Text 1, Link 2, ...), 0 if unknown. */
		public int GetType() {
			for (int i = 0; i < TYPES.length; i++) {
				if (TYPES[i].equals(annot.getSubtype())) return i + 1;
			}
			return 0;
		}

		public int GetIndexInPage() {
			synchronized (doc) {
				return annots().indexOf(annot);
			}
		}

		public boolean RemoveFromPage() {
			synchronized (doc) {
				List<PDAnnotation> list = annots();
				boolean removed = list.remove(annot);
				pdPage().setAnnotations(list);
				return removed;
			}
		}

		public String GetPopupSubject() {
			return annot instanceof PDAnnotationMarkup ? ((PDAnnotationMarkup) annot).getSubject() : null;
		}

		public void SetPopupSubject(String subject) {
			if (annot instanceof PDAnnotationMarkup) ((PDAnnotationMarkup) annot).setSubject(subject);
		}

		public String GetPopupText() {
			return annot.getContents();
		}

		public void SetPopupText(String text) {
			annot.setContents(text);
		}

		private PDAction action() {
			if (annot instanceof PDAnnotationLink) return ((PDAnnotationLink) annot).getAction();
			if (annot instanceof PDAnnotationWidget) return ((PDAnnotationWidget) annot).getAction();
			return null;
		}

		/** The page a link goes to, or -1. */
		public int GetDest() {
			synchronized (doc) {
				try {
					PDDestination dest = null;
					if (annot instanceof PDAnnotationLink) dest = ((PDAnnotationLink) annot).getDestination();
					if (dest == null && action() instanceof PDActionGoTo) dest = ((PDActionGoTo) action()).getDestination();
					if (dest instanceof PDNamedDestination)
						dest = doc.pdf.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
					if (dest instanceof PDPageDestination) {
						PDPageDestination page = (PDPageDestination) dest;
						return page.getPage() != null ? doc.pdf.getPages().indexOf(page.getPage()) : page.getPageNumber();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return -1;
			}
		}

		public String GetURI() {
			return action() instanceof PDActionURI ? ((PDActionURI) action()).getURI() : null;
		}

		public boolean GetReset() {
			return action() instanceof PDActionResetForm;
		}

		/** Runs the reset action: every form field loses its value. */
		public void SetReset() {
			synchronized (doc) {
				PDAcroForm form = doc.pdf.getDocumentCatalog().getAcroForm();
				if (form == null) return;
				for (PDField field : form.getFieldTree()) field.getCOSObject().removeItem(COSName.V);
				try {
					form.refreshAppearances();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public String GetSubmitTarget() {
			try {
				PDAction action = action();
				return action instanceof PDActionSubmitForm && ((PDActionSubmitForm) action).getFile() != null
						? ((PDActionSubmitForm) action).getFile().getFile() : null;
			} catch (IOException e) {
				return null;
			}
		}

		/** What a submit action sends: name=value of each form field that has a value, joined by '&'. */
		public String GetSubmitPara() {
			synchronized (doc) {
				PDAcroForm form = doc.pdf.getDocumentCatalog().getAcroForm();
				StringBuilder para = new StringBuilder();
				for (PDField field : form != null ? form.getFieldTree() : new ArrayList<PDField>()) {
					String value = field.getValueAsString();
					if (value != null && !value.isEmpty())
						para.append(para.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getFullyQualifiedName(), StandardCharsets.UTF_8))
								.append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
				}
				return para.toString();
			}
		}
	}
}
