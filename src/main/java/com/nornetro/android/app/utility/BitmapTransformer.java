/*
 * Holds a bitmap together with translation, rotation and scale values. Whenever a setter changes
 * translation, rotation or scale, it rebuilds a shared Matrix from the translation and rotation.
 * Callers read the result through getMatrix.
 */
package com.nornetro.android.app.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapTransformer {
	protected Bitmap bitmap;

	protected int translateX = 0;
	protected int translateY = 0;

	protected float rotation = 0;
	protected float scaleX = 1,scaleY = 1;

	protected Matrix matrix;

	protected Context context;

	public BitmapTransformer(Bitmap b,Context context) {
		this.bitmap = b;
		this.context = context;
		matrix = new Matrix();
	}


	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getTranslateY() {
		return translateY;
	}

	public void setTranslateY(int translateY) {
		this.translateY = translateY;

		updateMatrix();

	}


	/**
	 * Does not rebuild the matrix, so the rotation centre keeps the old bitmap's size until the
	 * next setter call.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getTranslateX() {
		return translateX;
	}


	public void setTranslateX(int translateX) {
		this.translateX = translateX;

		updateMatrix();

	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;

		updateMatrix();

	}

	public Matrix getMatrix() {
		return matrix;
	}


	/**
	 * Resets, translates, then post-rotates. A 100x50 bitmap at (10, 20) rotates around (60, 45);
	 * integer division makes a width of 101 give 50. Needs a non-null bitmap and matrix, so any
	 * setter called after clear throws NullPointerException.
	 */
	protected void updateMatrix() {
		matrix.reset();
		matrix.setTranslate(translateX, translateY);
		// rotate around the centre of the translated bitmap
		matrix.postRotate(rotation, translateX + bitmap.getWidth() / 2, translateY + bitmap.getHeight() / 2);

	}

	public void setScale(float scalex,float scaley) {
		scaleX = scalex;
		scaleY = scaley;
		updateMatrix();

	}

	/**
	 * Rotation and scale keep their values; only the translation is zeroed.
	 */
	public void clear() {
		matrix = null;
		bitmap = null;
		translateX = translateY = 0;

	}
}
