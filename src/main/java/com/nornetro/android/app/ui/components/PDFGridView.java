/*
 * Shows a document's pages as a dark gray grid backed by a PdfGridAdapter. The two-argument
 * constructor leaves the adapter null, so setDocument, bookmarkMode and setBookmarkPages go first.
 * refreshAdapter then creates the adapter once, hands it the filter flag and page list, and
 * reloads it.
 */
package com.nornetro.android.app.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.GridView;

import com.radaee.pdf.Document;
import com.nornetro.android.app.ui.adapter.PdfGridAdapter;

import java.util.ArrayList;

public class PDFGridView extends GridView {
    private Document document;
    private PdfGridAdapter adapter;
    public boolean bookmarkMode = false;
    private ArrayList<Integer> bookmarkPages;

    public PDFGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public PDFGridView(Context context, AttributeSet attrs, Document doc) {
        super(context, attrs);
        document = doc;
        adapter = new PdfGridAdapter(context, doc);

        setBackgroundColor(Color.DKGRAY);
        setAdapter(adapter);
    }

    /**
     * Builds the adapter for the document given to setDocument and loads its pages.
     */
    public void initAdapter() {
        refreshAdapter();
    }

    public void setDocument(Document doc) {
        document = doc;
    }

    public void setBookmarkPages(ArrayList<Integer> pages) {
        bookmarkPages = pages;
    }

    public void refreshAdapter() {
        if(adapter == null) {
            adapter = new PdfGridAdapter(getContext(), document);
            setAdapter(adapter);
        }
        // Both values are pushed on every refresh, so a change to bookmarkMode shows after the
        // next refreshAdapter.
        adapter.setFiltered(bookmarkMode);
        adapter.setPageNumbers(bookmarkPages);
        setBackgroundColor(Color.DKGRAY);
        adapter.reload();
    }

    public void releaseAdapter() {
        if(adapter != null) {
            adapter.recycle();
            adapter = null;
        }
    }

    /**
     * Recycles the old adapter so that refreshAdapter builds a new one from the current document
     * instead of reusing the old one.
     */
    public void reload() {
        releaseAdapter();
        refreshAdapter();
    }
}
