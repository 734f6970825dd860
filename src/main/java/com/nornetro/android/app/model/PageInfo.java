package com.nornetro.android.app.model;

/**
 * Holds data for one page: its index, coordinates, width, image path and title. The coordinate
 * array is stored and returned as the same instance.
 */
public class PageInfo {
	private float[] coords;
	private int width;
	private int pageIndex;
	private String imagePath;
	private String title;

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public float[] getCoords() {
		return coords;
	}

	public void setCoords(float[] coords) {
		this.coords = coords;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setTitle(String title) {
		this.title = title;
		
	}

	public String getTitle() {
		return title;
	}

}
