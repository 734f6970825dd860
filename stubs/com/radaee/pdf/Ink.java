// Stand-in for the native PDF engine's ink (the engine is not served): the strokes a finger draws, in view
// pixels until a Matrix turns them into page units for Page.AddAnnotInk.
package com.radaee.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Arrays;

public class Ink {
	static final int COLOR = 0xFFFF0000;
	final ArrayList<float[]> strokes = new ArrayList<float[]>();
	float width;

	public Ink(float width) {
		this.width = width;
	}

	public void OnDown(float x, float y) {
		strokes.add(new float[] { x, y });
	}

	public void OnMove(float x, float y) {
		if (strokes.isEmpty()) {
			OnDown(x, y);
			return;
		}
		float[] stroke = strokes.get(strokes.size() - 1);
		stroke = Arrays.copyOf(stroke, stroke.length + 2);
		stroke[stroke.length - 2] = x;
		stroke[stroke.length - 1] = y;
		strokes.set(strokes.size() - 1, stroke);
	}

	public void OnUp(float x, float y) {
		OnMove(x, y);
	}

	public void OnDraw(Canvas canvas, float dx, float dy) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setColor(COLOR);
		for (float[] stroke : strokes) {
			Path path = new Path();
			path.moveTo(stroke[0] + dx, stroke[1] + dy);
			for (int i = 2; i + 1 < stroke.length; i += 2) path.lineTo(stroke[i] + dx, stroke[i + 1] + dy);
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Only drops the strokes; the engine's Destroy frees its native ink.
	 */
	public void Destroy() {
		strokes.clear();
	}
}
