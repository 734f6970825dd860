// Stand-in for the native PDF engine's document (the engine is not served): PDFBox opens, renders, reads
// the text of and saves the PDF. PDFBox is not thread-safe, so all its work runs under this object's lock.
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Document {
	PDDocument pdf;
	private PDFRenderer renderer;
	private String path;
	private float[][] sizes;
	private Page.Text[] texts;

	/** Returns 0 when open, -1 for a wrong password, -10 when the file can't be read, -3 when damaged. */
	public int Open(String path, String password) {
		Close();
		byte[] data;
		try {
			data = Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			return -10;
		}
		try {
			pdf = PDDocument.load(data, password == null ? "" : password);
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException e) {
			return -3;
		}
		this.path = path;
		renderer = new PDFRenderer(pdf);
		int count = pdf.getNumberOfPages();
		sizes = new float[count][];
		texts = new Page.Text[count];
		for (int i = 0; i < count; i++) {
			PDPage page = pdf.getPage(i);
			PDRectangle box = page.getCropBox();
			boolean turned = page.getRotation() % 180 != 0;
			sizes[i] = new float[] { turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight() };
		}
		return 0;
	}

	public synchronized void Close() {
		if (pdf != null) {
			try {
				pdf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		pdf = null;
		sizes = null;
	}

	public int GetPageCount() {
		return sizes == null ? 0 : sizes.length;
	}

	public float GetPageWidth(int index) {
		return sizes[index][0];
	}

	public float GetPageHeight(int index) {
		return sizes[index][1];
	}

	public float[] GetPagesMaxSize() {
		float[] max = new float[2];
		for (float[] size : sizes == null ? new float[0][] : sizes) {
			max[0] = Math.max(max[0], size[0]);
			max[1] = Math.max(max[1], size[1]);
		}
		return max;
	}

	public Page GetPage(int index) {
		return pdf == null || index < 0 || index >= sizes.length ? null : new Page(this, index);
	}

	public boolean CanSave() {
		return pdf != null && !pdf.isEncrypted() && new File(path).canWrite();
	}

	public synchronized boolean Save() {
		if (!CanSave()) return false;
		try {
			pdf.save(path);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	synchronized Page.Text text(int index) {
		if (texts[index] == null) texts[index] = Page.Text.extract(pdf, index, sizes[index][1]);
		return texts[index];
	}

	/** Renders page index over the w x h ARGB pixels through mat (y flipped: sy < 0). */
	synchronized boolean render(int index, int[] pixels, int w, int h, Matrix mat) {
		if (pdf == null) return false;
		try {
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			image.setRGB(0, 0, w, h, pixels, 0, w);
			Graphics2D g = image.createGraphics();
			g.setBackground(Color.WHITE);
			g.translate(mat.dx, mat.dy + mat.sy * sizes[index][1]);
			renderer.renderPageToGraphics(index, g, mat.sx, -mat.sy);
			g.dispose();
			image.getRGB(0, 0, w, h, pixels, 0, w);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
