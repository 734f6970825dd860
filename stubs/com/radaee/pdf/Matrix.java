// Stand-in for the native PDF engine's matrix (the engine is not served): x' = sx * x + dx, y' = sy * y + dy,
// mapping page units (y up) to pixels (y down) or back.
package com.radaee.pdf;

public class Matrix {
	final float sx;
	final float sy;
	final float dx;
	final float dy;

	public Matrix(float sx, float sy, float dx, float dy) {
		this.sx = sx;
		this.sy = sy;
		this.dx = dx;
		this.dy = dy;
	}

	public void TransformInk(Ink ink) {
		for (float[] stroke : ink.strokes) {
			for (int i = 0; i + 1 < stroke.length; i += 2) {
				stroke[i] = sx * stroke[i] + dx;
				stroke[i + 1] = sy * stroke[i + 1] + dy;
			}
		}
		ink.width *= Math.abs(sx);
	}

	/**
	 * Empty here; the engine's Destroy frees its native matrix.
	 */
	public void Destroy() {
	}
}
