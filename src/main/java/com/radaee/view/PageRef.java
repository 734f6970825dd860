package com.radaee.view;

/**
 * Does the render work the views hand over: tiles and renderer tiles are rendered when acquired or
 * loaded and dropped when released; a PageView's render is prepared before it is drawn. Work is done
 * at once on the calling thread.
 */
public class PageRef {
	protected void acquire(PageTile tile) {
		tile.render();
	}

	protected void release(PageTile tile) {
		tile.release();
	}

	protected void loadRenderTile(PageRenderer renderer, int index) {
		renderer.load(index);
	}

	protected void releaseRenderTile(PageRenderer renderer, int index) {
		renderer.release(index);
	}

	/**
	 * A renderer made for another scale or size is replaced, so the page renders anew at the current one.
	 */
	protected void preparePage(PageView page) {
		// A result of 2 means the renderer does not fit; it is released and made again.
		if (page.ensureRenderer() == 2) {
			releasePage(page);
			page.ensureRenderer();
		}
		// Rendering happens only once until the page is released.
		if (!page.isReady()) page.pageRenderer.render();
	}

	protected void releasePage(PageView page) {
		PageHolder holder = page.releaseRenderer();
		if (holder != null) holder.release();
		// The bitmap goes after the holder is released.
		page.recycleBitmap();
	}
}
