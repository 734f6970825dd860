/*
 * Shows thumbnails of a PDF document's pages in a grid, either every page or, when filtered, only
 * the pages listed by setPageNumbers. A worker thread started in the constructor renders the
 * thumbnails and posts each finished PDFGridItem back through a Handler, which rebuilds that
 * item's views and refreshes the grid. Callers set the filter and the page list, then call reload
 * to build the items. recycle cancels renders, stops the thread and empties the grid.
 */
package com.nornetro.android.app.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.radaee.pdf.Document;
import com.nornetro.android.app.ui.components.PDFGridItem;
import com.nornetro.android.app.utility.PdfItemThread;

import java.util.ArrayList;
import java.util.Vector;

public class PdfGridAdapter extends BaseAdapter {
	private boolean					filtered		= false;
	private Context					context;
	private ArrayList<Integer>		pageNumbers;
	private Vector<PageItem>		pages;
	private PdfItemThread			thumbnailThread;
	private Document				document;
	/** Handles messages posted by the thumbnail thread. */
	private Handler					handler			= new Handler() {
														/** Handling messages. */
														@Override
														public void handleMessage(
																Message msg) {
															// The no-argument Handler binds to the Looper of the
															// thread that creates the adapter, so this runs on
															// that thread, which must have a Looper, such as the
															// UI thread. msg.obj must be a PDFGridItem.
															PDFGridItem pdfGridItem = (PDFGridItem) msg.obj;
															pdfGridItem.rebuildViews();
															PdfGridAdapter.this.notifyDataSetChanged();
															super.handleMessage(msg);
														}
													};

	public PdfGridAdapter(Context context, Document doc) {
		this.pages = new Vector<>();
		this.context = context;
		this.document = doc;
		this.filtered = false;
		// The thread starts before any page is attached to it and runs until recycle destroys it.
		this.thumbnailThread = new PdfItemThread(this.handler);
		this.thumbnailThread.start();
	}

	/**
	 * Keeps the list by reference. loadPages reads it only when filtered is true, and in that case
	 * it must not be null.
	 */
	public void setPageNumbers(ArrayList<Integer> searchResults) {
		this.pageNumbers = searchResults;
	}

	/**
	 * Creates one PageItem per page. Its grid item gets the page, its height, its width and its
	 * zero-based number, while the label is one-based, so index 4 becomes Page 5. Items are
	 * appended to pages; nothing here removes earlier ones.
	 */
	private void loadPages() {
		if (!this.filtered) {
			for (int i = 0; i < this.document.GetPageCount(); i++) {
				PageItem item = new PageItem();
				item.pageIndex = i;
				item.label = "Page " + (i + 1);
				item.gridItem = new PDFGridItem(this.context, null);
				item.gridItem.setPage(this.document.GetPage(i));
				item.gridItem.pageHeight = this.document.GetPageHeight(item.pageIndex);
				item.gridItem.pageWidth = this.document.GetPageWidth(item.pageIndex);
				item.gridItem.setPageNo(i);
				this.pages.add(item);
			}
		} else {
			// Filtered mode follows the order of pageNumbers, and each entry must be a valid page
			// index of the document.
			for (int i = 0; i < this.pageNumbers.size(); i++) {
				PageItem item = new PageItem();
				item.pageIndex = this.pageNumbers.get(i);
				item.label = "Page " + (item.pageIndex + 1);
				item.gridItem = new PDFGridItem(this.context, null);
				item.gridItem.setPage(this.document.GetPage(item.pageIndex));
				item.gridItem.pageHeight = this.document.GetPageHeight(item.pageIndex);
				item.gridItem.pageWidth = this.document.GetPageWidth(item.pageIndex);
				item.gridItem.setPageNo(item.pageIndex);
				this.pages.add(item);
			}
		}
		// Thumbnails are attached only after all items exist, each item handing its render work to
		// the shared thread.
		for (int i = 0; i < this.pages.size(); i++) {
			this.pages.get(i).gridItem.attachThumb(this.thumbnailThread);
		}
		notifyDataSetChanged();
	}

	public void reload() {
		loadPages();
	}

	/**
	 * Renders are cancelled before the thread is destroyed, and then the items are dropped.
	 */
	public void recycle() {
		int itemcount = this.pages.size();
		for (int i = 0; i < itemcount; ++i) {
			this.pages.get(i).gridItem.cancelRender();
		}
		this.thumbnailThread.destroy();
		this.pages.clear();
	}

	@Override
	public int getCount() {
		return this.pages.size();
	}

	@Override
	public Object getItem(int position) {
		return this.pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item has id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored: each page keeps its own view, so a rendered thumbnail stays with
		// that page.
		return this.pages.get(position).gridItem;
	}

	/**
	 * Takes effect on the next reload.
	 */
	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}

	public class PageItem {
		public String		label;
		public int			pageIndex;
		public PDFGridItem	gridItem;
	}

}
