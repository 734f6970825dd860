/*
 * Places one PDF page in view coordinates (left, top, scaled width and height), splits it into a
 * grid of PageTile objects and decides, for a view rectangle, which tiles a PageRef acquires,
 * renders or releases. The expected order is updateLayout, which sets position and scale and flags
 * a size change, then buildTiles, which rebuilds the grid only after such a change, then one of
 * the visible-window walks. Those walks share the tile_* fields filled by computeVisibleWindow,
 * and drawPendingTiles and renderRegionToBitmap reuse the bounds left there by
 * buildRegionFromBitmap. Alongside the grid, a PageRenderer keeps a linear list of render tiles,
 * text selection maps screen points to page space, and an optional cache bitmap stands in when the
 * renderer cannot draw.
 */
package com.radaee.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.radaee.pdf.BMP;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;

public class PageTiles
{
	private Document 	document;
	private int 		pageIndex;
	/**
	 * Indexed as tiles[column][row], so tiles.length is the column count and tiles[0].length the
	 * row count; null until buildTiles runs and again after releaseTiles.
	 */
	private PageTile	tiles[][];
	/**
	 * Whole-page snapshot made by createCacheBitmap, possibly downscaled; drawPage stretches it
	 * over the page rect when the renderer fails.
	 */
	private Bitmap		cacheBitmap;
	/**
	 * left/top are the page's origin in view pixels; width/height are the page size times scale,
	 * truncated to int.
	 */
	private int			left;
	private int			top;
	private int			width;
	private int			height;
	private int			tileWidth;
	private int			tileHeight;
	private float	 	scale = 1.0f;
	private PageRenderer renderer;
	/**
	 * Set by updateLayout when the scaled size changes and cleared by buildTiles, so moving the
	 * page without resizing keeps the existing grid.
	 */
	private boolean		dirty = false;
	protected TextSelection selection;
	protected PageTiles(Document doc, int page_index, int tile_w, int tile_h, Bitmap.Config bmp_cfg)
	{
		document = doc;
		pageIndex = page_index;
		tiles = null;
		cacheBitmap = null;
		left = top = width = height = 0;
		// tile sizes are rounded up to even numbers
		if((tile_h & 1) > 0) tile_h++;
		if((tile_w & 1) > 0) tile_w++;
		tileWidth = tile_w;
		tileHeight = tile_h;
		// The third argument is two thirds of the already even tile width, with integer division:
		// a width of 300 gives 200.
		renderer = new PageRenderer(doc, page_index, tile_w * 2 / 3, bmp_cfg);
	}
	public final int getPageIndex(){return pageIndex;}
	protected final int getLeft(){return left;}
	protected final void setLeft(int l){left = l;}
	protected final int getTop(){return top;}
	protected final int getWidth(){return width;}
	protected final int getHeight(){return height;}
	/**
	 * Page Y grows upward while view Y grows downward, so Y is measured from the page's bottom
	 * edge top + height; with top 100, height 800 and scale 2, view y 900 maps to page 0 and y 100
	 * to page 400.
	 */
	protected final float toPageX(int x) {return (x - left) / scale;}					
	protected final float toPageY(int y) {return (top + height - y) / scale;}
	public final int toViewX(float x) {return left + (int)(x * scale);}
	public final int toViewY(float y) {return top + height - (int)(y * scale);}
	/**
	 * Returns -1 when v_top is more than one viewport height above the page top, 1 when it is more
	 * than one viewport height below the page bottom, else 0; with top 1000 and v_height 500,
	 * v_top 400 gives -1.
	 */
	protected int checkRowVisible(int v_top, int v_height)
	{
		if( v_top < top - v_height)
			return -1;
		else if( v_top > top + height + v_height)
			return 1;
		else
			return 0;
	}
	protected int checkColVisible(int v_left, int v_width)
	{
		if( v_left < left - v_width)
			return -1;
		else if( v_left > left + width + v_width)
			return 1;
		else
			return 0;
	}
	protected final void updateSelection(float x0, float y0, float x1, float y1, int x_offset, int y_offset)
	{
		// The TextSelection is created on first use and then kept; later calls only move its
		// range.
		if( selection == null ) selection = new TextSelection(document.GetPage(pageIndex));
		Log.e("MSEL", screenToPageX(x0, x_offset) + "/" + screenToPageY(y0, y_offset) + "/" + screenToPageX(x1, x_offset) + "/" + screenToPageY(y1, y_offset));
		selection.setRange(
			screenToPageX(x0, x_offset), screenToPageY(y0, y_offset), 
			screenToPageX(x1, x_offset), screenToPageY(y1, y_offset) );
	}
	protected final boolean isSelectedAt(int index)
	{
		if( selection != null ) return selection.contains(index);
		return false;
	}
	protected final int[] getSelectionRects(int view_left, int view_top)
	{
		if( selection == null ) return null;
		// Page height is passed for the Y flip, and the page origin relative to the view origin
		// shifts the rects into view space.
		return selection.getRects(scale, document.GetPageHeight(pageIndex), left - view_left, top - view_top);
	}
	protected final int[] getSelectionHandles(int view_left, int view_top)
	{
		if( selection == null ) return null;
		return selection.getHandles(scale, document.GetPageHeight(pageIndex), left - view_left, top - view_top);
	}
	protected TextSelection getSelection()
	{
		return selection;
	}
	protected final String getSelectedText()
	{
		if( selection == null ) return null;
		return selection.getText();
	}
	protected final void clearSelection()
	{
		// Keeps the TextSelection object but empties its range by setting both character indexes
		// to -1.
		if( selection != null )
		{
			selection.startChar = -1;
			selection.endChar = -1;
		}
	}
	private void releaseTiles(PageRef ref)
	{
		// Every tile goes back to ref before the grid is dropped, so buildTiles starts from an
		// empty grid.
		if( tiles != null )
		{
			int r, c;
			int tcols = tiles.length;
			int trows = tiles[0].length;
			for(r = 0; r < trows; r++)
				for(c = 0; c < tcols; c++)
					ref.release(tiles[c][r]);
			tiles = null;
		}
	}
	// splits the page into a grid of tiles; the last row and column take the remainder
	private void createTiles()
	{
		int r, c, y, x;
		// A remainder adds a column or row only when it exceeds half a tile; otherwise it is
		// merged into the last one. Width 1100 with tile 400 gives columns 400, 400, 300, while
		// tile 500 gives 500 and 600.
		int tcols = width / tileWidth;
		int trows = height / tileHeight;
		int tcroph = width % tileWidth;
		int tcropv = height % tileHeight;
		if( tcroph > (tileWidth >> 1) )
			tcols++; 
		if( tcropv > (tileHeight >> 1) )
			trows++;
		// A page smaller than half a tile still gets one tile in each direction.
		if( tcols <= 0 ) tcols = 1;
		if( trows <= 0 ) trows = 1;
		tiles = new PageTile[tcols][trows];
		// All rows but the last have full tile height, and within them all columns but the last
		// have full width; the last column takes width - x, and the last row built below takes
		// height - y.
		for(y = 0, r = 0; r < trows - 1; r++, y+=tileHeight)
		{
			for(x = 0, c = 0; c < tcols - 1; c++, x+=tileWidth)
				tiles[c][r] = new PageTile(document, pageIndex, scale, x, y, tileWidth, tileHeight);
			tiles[c][r] = new PageTile(document, pageIndex, scale, x, y, width - x, tileHeight);
		}
		for(x = 0, c = 0; c < tcols - 1; c++, x+=tileWidth)
			tiles[c][r] = new PageTile(document, pageIndex, scale, x, y, tileWidth, height - y);
		tiles[c][r] = new PageTile(document, pageIndex, scale, x, y, width - x, height - y);
	}
	protected void clearTiles(PageRef ref)
	{
		releaseTiles(ref);
	}
	protected void updateLayout(int x, int y, float new_scale, boolean cache)
	{
		left = x;
		top = y;
		scale = new_scale;
		// The scaled size is truncated, and the grid is marked for rebuilding only when that
		// integer size differs from the current one.
		int w = (int)(document.GetPageWidth(pageIndex) * scale);
		int h = (int)(document.GetPageHeight(pageIndex) * scale);
		if(!cache && w <= (tileWidth << 2) && h <= (tileHeight << 2) ) cache = true;
		if( w != width || h != height )
		{
			dirty = true;
			width = w;
			height = h;
		}
	}
	protected void buildTiles(PageRef ref, boolean cache)
	{
		if( dirty )
		{
			dirty = false;
			releaseTiles(ref);
			// A grid is built when the page exceeds four tiles in either direction or when cache
			// is requested; otherwise one tile covers the whole page. With tile width 400, a width
			// of exactly 1600 still counts as small.
			if( width > (tileWidth << 2) || height > (tileHeight << 2) || cache )
			{
				createTiles();
			}
			else
			{
				tiles = new PageTile[1][1];
				tiles[0][0] = new PageTile(document, pageIndex, scale, 0, 0, width, height);
			}
		}
	}
	protected void recycleAllTiles(PageRef ref)
	{
		if( tiles != null )
		{
			int r, c;
			int tcols = tiles.length;
			int trows = tiles[0].length;
			for(r = 0; r < trows; r++)
				for(c = 0; c < tcols; c++)
				{
					PageTile tile = tiles[c][r];
					// A stale tile's replacement takes its slot, and the old tile is the one
					// released, so the replacement stays in the grid without being acquired.
					if( tile.isStale() )
					{
						tiles[c][r] = tile.replacement();
					}
					ref.release(tile);
				}
			// The cache bitmap is recycled here only when a grid exists.
			if( cacheBitmap != null )
			{
				cacheBitmap.recycle();
				cacheBitmap = null;
			}
		}
	}
	// returns true only when tiles exist and all of them are ready
	protected boolean isAllTilesReady()
	{
		boolean ret = false;
		if( tiles != null )
		{
			int r, c;
			int tcols = tiles.length;
			int trows = tiles[0].length;
			for(r = 0; r < trows; r++)
				for(c = 0; c < tcols; c++)
					if( !tiles[c][r].isReady() ) return ret;
			ret = true;
		}
		return ret;
	}
	// visible window of tiles, filled by computeVisibleWindow()
	private int 	tile_l;
	private int 	tile_t;
	private int 	tile_r;
	private int 	tile_b;
	private int		tile_c0;
	private int		tile_r0;
	/**
	 * Records which tiles inside the visible window buildRegionFromBitmap managed to draw into a
	 * BMP, so that later passes handle only the rest. drawnFlags covers the whole grid and is
	 * indexed by absolute column and row; offsetX/offsetY hold the position of the first visible
	 * tile.
	 */
	protected class RenderRegion
	{
		private int 		bitmapWidth;
		private int			bitmapHeight;
		private int			tileCols;
		private int			tileRows;
		private int 		firstColIndex;
		private int 		firstRowIndex;
		private int 		offsetX;
		private int 		offsetY;
		private boolean[][]	drawnFlags;

		RenderRegion(int tilesX, int tilesY)
		{
			drawnFlags = new boolean[tilesX][tilesY];
		}
	}
	// ------------------------------------------------------------------
	// Computes the intersection of tiles with a view rect
	private final void computeVisibleWindow(int view_l, int view_t, int view_r, int view_b, int tcols, int trows)
	{
		tile_l = left  - view_l;
		tile_t = top   - view_t;
		tile_r = tile_l + width  + tileWidth;
		tile_b = tile_t + height + tileHeight;
		if (tile_r > view_r) tile_r = view_r;
		if (tile_b > view_b) tile_b = view_b;
		tile_c0 = 0;
		// Column widths are read from row 0 and row heights from column 0, which holds because
		// createTiles gives every tile in a column the same width and every tile in a row the same
		// height.
		while (tile_c0 < tcols && tile_l <= -tiles[tile_c0][0].getWidth())
		{
			tile_l += tiles[tile_c0][0].getWidth();
			tile_c0++;
		}
		tile_r0 = 0;
		while (tile_r0 < trows && tile_t <= -tiles[0][tile_r0].getHeight())
		{
			tile_t += tiles[0][tile_r0].getHeight();
			tile_r0++;
		}
	}
	
	private final void releaseTileRange(PageRef ref, int cstart, int cend, int r)
	{
		for (int c = cstart; c < cend; c++)
		{
			PageTile tile = tiles[c][r];
			// Stale tiles are swapped in place before the old one is released, so any walk through
			// this helper also completes pending reloads.
			if (tile.isStale())
			{
				tiles[c][r] = tile.replacement();
			}
			ref.release(tile);
		}
	}

	private final void releaseTileRows(PageRef ref, int rstart, int rend, int tcols)
	{
		for (int r = rstart; r < rend; r++)
		{
			releaseTileRange(ref, 0, tcols, r);
		}
	}

	// Acquires the tiles inside the view rect and releases the others.
	protected void updateVisibleTiles(PageRef ref, int view_l, int view_t, int view_r, int view_b) 
	{
		if (tiles == null) return;


		int tcols = tiles.length;
		int trows = tiles[0].length;

		computeVisibleWindow(view_l, view_t, view_r, view_b, tcols, trows);

		// The window is copied into locals because the fields are shared; l is reset to tile_l at
		// the start of each row.
		int c0 = this.tile_c0;
		int r0 = this.tile_r0;
		int l  = this.tile_l;
		int t  = this.tile_t;

		// Rows above the window are released first, then columns before and after the window in
		// each visible row, then the rows below.
		releaseTileRows(ref, 0, r0, tcols);

		int r;
		for (r = r0; t < tile_b && r < trows; r++)
		{
			releaseTileRange(ref, 0, c0, r);
			int c; 
			for (c = c0, l = this.tile_l; l < tile_r && c < tcols; c++)
			{
				PageTile tile = tiles[c][r];
				// The old tile is released and its replacement acquired in its slot.
				if (tile.isStale())
				{
					tiles[c][r] = tile.replacement();
				}
				ref.release(tile);
				tile = tiles[c][r];
				ref.acquire(tile);
				l += tile.getWidth();
			}
			releaseTileRange(ref, c, tcols, r);
			t += tiles[0][r].getHeight();
		}

		releaseTileRows(ref, r, trows, tcols);
	}
	/**
	 * Renders the visible tiles anew, after the page's content changed: each tile gets a replacement
	 * that takes its place as the tiles are updated.
	 */
	protected void reloadVisibleTiles(PageRef ref, int view_l, int view_t, int view_r, int view_b)
	{
		if (tiles == null) return;
		// Every tile is marked stale, and the following walk replaces all of them, since both its
		// release helpers and its visible loop swap stale tiles; only the visible replacements are
		// acquired.
		for (PageTile[] column : tiles)
			for (PageTile tile : column)
				tile.markStale();
		updateVisibleTiles(ref, view_l, view_t, view_r, view_b);
	}
	// Same as updateVisibleTiles, but calls render() on the visible tiles instead of acquiring them.
	protected void updateVisibleTilesLazy(PageRef ref, int view_l, int view_t, int view_r, int view_b)
	{
		if (tiles == null) return;


		int tcols = tiles.length;
		int trows = tiles[0].length;

		computeVisibleWindow(view_l, view_t, view_r, view_b, tcols, trows);

		int c0 = this.tile_c0;
		int r0 = this.tile_r0;
		int l  = this.tile_l;
		int t  = this.tile_t;

		releaseTileRows(ref, 0, r0, tcols);

		int r;
		for (r = r0; t < tile_b && r < trows; r++)
		{
			releaseTileRange(ref, 0, c0, r);
			int c; 
			for (c = c0, l = this.tile_l; l < tile_r && c < tcols; c++)
			{
				PageTile tile = tiles[c][r];
				if (tile.isStale())
				{
					tiles[c][r] = tile.replacement();
				}
				ref.release(tile);
				tile = tiles[c][r];
				// The visible tile is rendered directly rather than acquired through ref.
				tile.render();
				l += tile.getWidth();
			}
			releaseTileRange(ref, c, tcols, r);
			t += tiles[0][r].getHeight();
		}

		releaseTileRows(ref, r, trows, tcols);
	}
	// ------------------------------------------------------------------
	protected void updateRenderRange(PageRef ref, float rleft, float rbottom, float rright, float rtop)
	{
		// Render tiles are indexed linearly, and indexOf maps a page point to an index. Tiles
		// before the left index are released, those from the left index through the right one are
		// loaded inclusively, and the rest are released.
		int rtile_l = renderer.indexOf(rleft,  rbottom);
		int rtile_r = renderer.indexOf(rright, rtop);
		int rtcnt = renderer.tileCount();
		int index;

		for (index = 0; index < rtile_l; index++)
		{
			ref.releaseRenderTile(renderer, index);
		}
		for (; index <= rtile_r; index++)
		{
			ref.loadRenderTile(renderer, index);
		}		
		for (; index < rtcnt ; index++)
		{
			ref.releaseRenderTile(renderer, index);
		}		
	}
	protected void updateRenderFrom(PageRef ref, float rleft, float rbottom)
	{
		// Releases render tiles before the index of the given point and loads every one from there
		// to the end.
		int rtile_l = renderer.indexOf(rleft,  rbottom);
		int rtcnt = renderer.tileCount();
		int index;

		for (index = 0; index < rtile_l; index++)
		{
			ref.releaseRenderTile(renderer, index);
		}
		for (index = rtile_l; index < rtcnt; index++)
		{
			ref.loadRenderTile(renderer, index);
		}		
	}
	protected void loadAllRenderTiles(PageRef ref)
	{
		int rtcnt = renderer.tileCount();
		int index;

		for (index = 0; index < rtcnt ; index++)
		{
			ref.loadRenderTile(renderer, index);
		}		
	}
	protected void updateRenderTail(PageRef ref, float rlen, float rtop)
	{
		// Loads render tiles from 0 through the index of the point inclusively and releases the
		// rest.
		int rtile_l = renderer.indexOf(rlen, rtop);
		int rtcnt = renderer.tileCount();
		int index;

		for (index = 0; index <= rtile_l; index++)
		{
			ref.loadRenderTile(renderer, index);
		}		
		for (; index < rtcnt; index++)
		{
			ref.releaseRenderTile(renderer, index);
		}		
	}
	protected void recycleAllRenderTiles(PageRef ref)
	{
		int rtcnt = renderer.tileCount();
		int index;

		for (index = 0; index < rtcnt ; index++)
		{
			ref.releaseRenderTile(renderer, index);
		}		
	}
	// Same as updateVisibleTiles, but renders visible tiles to a bitmap.
	// Returns a dirty region if some of the visible tiles are not rendered yet.
	protected RenderRegion buildRegionFromBitmap(PageRef ref, BMP bmp, int view_l, int view_t) 
	{
		if (tiles == null) return null;

		// drawnFlags is sized to the full grid, so it can be indexed with absolute tile positions.
		RenderRegion ret = new RenderRegion(tiles.length, tiles[0].length);
		
		ret.bitmapWidth = bmp.GetWidth();
		ret.bitmapHeight = bmp.GetHeight();
		ret.tileCols = tiles.length;
		ret.tileRows = tiles[0].length;

		// The bitmap's width and height serve as the view's right and bottom bounds, so the window
		// is measured from the bitmap origin at view_l/view_t.
		computeVisibleWindow(view_l, view_t, ret.bitmapWidth, 
			ret.bitmapHeight, ret.tileCols, ret.tileRows);

		ret.firstColIndex = tile_c0;
		ret.firstRowIndex = tile_r0;
		ret.offsetX = tile_l;
		ret.offsetY = tile_t;

		int r;
		int t = ret.offsetY;
		boolean drawing_complete = true; 

		releaseTileRows(ref, 0, ret.firstRowIndex, ret.tileCols);

		for (r = ret.firstRowIndex; t < tile_b && r < ret.tileRows; r++)
		{
			int c; 
			int l = ret.offsetX;

			releaseTileRange(ref, 0, ret.firstColIndex, r);

			for (c = ret.firstColIndex; l < tile_r && c < ret.tileCols; c++)
			{
				PageTile tile = tiles[c][r];

				// Every visible tile is acquired; only renderable ones are drawn now and flagged.
				ref.acquire(tile);
				if (tile.isRenderable())
				{
					tile.renderToBmp(bmp, l, t);
					ret.drawnFlags[c][r] = true;
				}
				else
				{
					drawing_complete = false;
				}
				l += tile.getWidth();
			}
			releaseTileRange(ref, c, ret.tileCols, r);
			t += tiles[0][r].getHeight();
		}

		releaseTileRows(ref, r, ret.tileRows, ret.tileCols);

		// Null means every visible tile was drawn; otherwise the region tells the later passes
		// which tiles are missing.
		return drawing_complete ? null : ret;
	}

	/**
	 * For each undrawn tile, converts its pixel rect within the page into page coordinates (divide
	 * by scale, flip against page height) and asks the renderer to draw it at l, t. With scale 2
	 * and page height 800, a tile with top 200 and height 400 gives page_t 700 and page_b 500.
	 * Returns true while any visible tile is still undrawn. The loop bounds are the tile_r/tile_b
	 * left by the last computeVisibleWindow call.
	 */
	protected boolean drawPendingTiles(Canvas canvas, RenderRegion rgn)
	{
		boolean dirty = false;

		if (tiles == null || rgn == null) return dirty;

		int cstart = rgn.firstColIndex;
		int r;
		int t = rgn.offsetY;
		float scale_1 = 1.0f / scale;

		for (r = rgn.firstRowIndex; t < tile_b && r < rgn.tileRows; r++)
		{
			int c; 
			int l = rgn.offsetX;

			for (c = cstart; l < tile_r && c < rgn.tileCols; c++)
			{
				PageTile tile = tiles[c][r];

				if (!rgn.drawnFlags[c][r])
				{

					{
						float page_l = tile.getLeft() * scale_1;
						float page_t = document.GetPageHeight(pageIndex) - tile.getTop() * scale_1;
						float page_r = (tile.getLeft() + tile.getWidth()) * scale_1;
						float page_b = document.GetPageHeight(pageIndex) - (tile.getTop() + tile.getHeight()) * scale_1;

						rgn.drawnFlags[c][r] = renderer.drawRegion(canvas, page_l, page_t, page_r, page_b, l, t, scale);
					}
				}
				if (!rgn.drawnFlags[c][r]) dirty = true;				
				l += tile.getWidth();
			}
			t += tiles[0][r].getHeight();
		}
		return dirty;
	}

	/**
	 * Draws the tiles still unflagged into bmp at their window positions; the flags are not
	 * updated.
	 */
	protected void renderRegionToBitmap(BMP bmp, RenderRegion rgn)
	{
		if (tiles == null || rgn == null) return;

		int r;
		int t = rgn.offsetY;

		for (r = rgn.firstRowIndex; t < tile_b && r < rgn.tileRows; r++)
		{
			int c; 
			int l = rgn.offsetX;

			for (c = rgn.firstColIndex; l < tile_r && c < rgn.tileCols; c++)
			{
				PageTile tile = tiles[c][r];

				if (!rgn.drawnFlags[c][r])
				{
					tile.renderToBmp(bmp, l, t);
				}
				l += tile.getWidth();
			}
			t += tiles[0][r].getHeight();
		}
	}

	protected void drawPage(Canvas canvas, int view_left, int view_top)
	{
		// Asks the renderer to draw the whole page, from page top (its height) to bottom 0. On
		// failure, the cache bitmap is stretched over the page rect, or a white fill is drawn if
		// there is none.
		if( !renderer.drawRegion(canvas, 0, document.GetPageHeight(pageIndex), document.GetPageWidth(pageIndex), 0, 
				left - view_left, top - view_top, 
				scale ))
		{ 
			Rect rc = new Rect();
			rc.left = left - view_left; rc.top = top - view_top;
			rc.right = rc.left + width; rc.bottom = rc.top + height;
			if( cacheBitmap != null )
				canvas.drawBitmap(cacheBitmap, null, rc, null);
			else
			{
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xffffffff);
				canvas.drawRect(rc, paint);
			}
		}
	}
	protected void createCacheBitmap(Bitmap.Config cfg)
	{
		if( renderer == null || renderer.isReleased()) return;
		long max_sz = 1 << 20; //max 1M pixels
		int width2 = width;
		int height2 = height;
		int scale_mode = 0; //scale = 1 / (2 ^ scale_mode)
		// The product is computed in long so that large scaled pages cannot overflow int.
		long sz = (long)width * height; 
		// Each halving of both sides quarters the pixel count: 3000x2000 (6M) becomes 1500x1000
		// and then 750x500, with scale_mode 2.
		while( sz > max_sz ) {sz >>= 2; width2 >>= 1; height2 >>= 1; scale_mode++;}
		while(cacheBitmap == null)
		{
			try {
				cacheBitmap = Bitmap.createBitmap(width2, height2, cfg);
			}
			catch(Exception | OutOfMemoryError e)
			{
				// An allocation failure halves the size again; the loop gives up once scale_mode
				// passes 8, leaving cacheBitmap null.
				sz >>= 2; width2 >>= 1; height2 >>= 1; scale_mode++;
				if( scale_mode > 8 ) 
					break;
			}
		}
		if( cacheBitmap == null ) return;
		if( tiles != null )
		{
			BMP bmp = new BMP();
			bmp.Create(cacheBitmap);
			int tcols = tiles.length;
			int trows = tiles[0].length;
			if( scale_mode == 0 ) //full size
			{
				for(int y = 0, r = 0; r < trows; r++)
				{
					for(int x = 0, c = 0; c < tcols; c++)
					{
						tiles[c][r].renderToBmp(bmp, x, y);
						x += tiles[c][r].getWidth();
					}
					y += tiles[0][r].getHeight(); 
				}
			}
			else
			{
				for(int y = 0, r = 0; r < trows; r++)
				{
					for(int x = 0, c = 0; c < tcols; c++)
					{
						PageTile tile = tiles[c][r];
						// Positions and sizes are shifted right by scale_mode to match the reduced
						// bitmap.
						tile.renderToBmp(bmp, x >> scale_mode, y >> scale_mode, tile.getWidth() >> scale_mode, tile.getHeight() >> scale_mode);
						x += tiles[c][r].getWidth();
					}
					y += tiles[0][r].getHeight(); 
				}
			}
			bmp.Free(cacheBitmap);
		}
	}
	// Acquires the tiles inside the view rect and releases the others.
	protected void loadVisibleTilesIfNeeded(PageRef ref, int view_l, int view_t, int view_r, int view_b)
	{
		if (tiles == null) return;
		int tcols = tiles.length;
		int trows = tiles[0].length;
		computeVisibleWindow(view_l, view_t, view_r, view_b, tcols, trows);
		int c0 = this.tile_c0;
		int r0 = this.tile_r0;
		int l  = this.tile_l;
		int t  = this.tile_t;
		releaseTileRows(ref, 0, r0, tcols);
		int r;
		for (r = r0; t < tile_b && r < trows; r++)
		{
			releaseTileRange(ref, 0, c0, r);
			int c; 
			for (c = c0, l = this.tile_l; l < tile_r && c < tcols; c++)
			{
				ref.acquire(tiles[c][r]);
				l += tiles[c][r].getWidth();
			}
			releaseTileRange(ref, c, tcols, r);
			t += tiles[0][r].getHeight();
		}
		releaseTileRows(ref, r, trows, tcols);
	}
	protected void releaseCacheBitmap()
	{
		if( cacheBitmap != null )
			cacheBitmap.recycle();
		cacheBitmap = null;
	}
	/**
	 * The screen coordinate plus the scroll offset gives a view coordinate; with offset 100, x 50,
	 * left 50 and scale 2, the result is page x 50.
	 */
	public final float screenToPageX(float x, float x_offset){Log.e("SCROLLX", x_offset + "/" + x + "/" + left); return ((x_offset + x) - left) / scale;}
	public final float screenToPageY(float y, float y_offset){Log.e("SCROLLY", y_offset + "/" + y + "/" + top + "/" + height); float yy = (y_offset + y) - top; return (height - yy) / scale;}
	public final float scaleLength(float h){return h * scale;} 
	/**
	 * Returns the distance of a page Y value below the page's top edge, in view pixels.
	 */
	public final float flipYToView(float top){return (document.GetPageHeight(pageIndex) - top) * scale;}
	public final float unscaleLength(float h){return h / scale;}
	public final Matrix createViewMatrix(float view_x, float view_y)
	{
		// The terms match toPageX/toPageY: x has left subtracted and is divided by scale, and y is
		// flipped against top + height.
		return new Matrix(1.0f / scale, -1.0f / scale, (view_x - left) / scale, (top + height - view_y) / scale);
	}
}
