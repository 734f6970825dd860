/*
 * Shows page thumbnails of a PDF Document in a grid, with a header title and a back button. Radio
 * buttons switch the grid between all pages and bookmarked pages. The caller must supply the
 * document, title and bookmark pages through the setters before the view is created, because they
 * are applied only in onCreateView. Tapping a thumbnail passes that page index to the hosting
 * PDFViewerActivity and goes back.
 */
package com.nornetro.android.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.nornetro.android.app.R;
import com.nornetro.android.app.ui.adapter.PdfGridAdapter;
import com.nornetro.android.app.ui.components.PDFGridView;

import java.util.ArrayList;

public class PdfGridFragment extends Fragment implements AdapterView.OnItemClickListener {
    private PDFGridView gridView;
    private Document document;
    private String title;
    private ArrayList<Integer> bookmarkPages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gridview_pdf, container, false);

        gridView = (PDFGridView) view.findViewById(R.id.thumbsGridView);
        // Without a document the grid gets no adapter, which leaves it empty.
        if (document != null) {
            gridView.setDocument(document);
            gridView.initAdapter();
            gridView.setBookmarkPages(bookmarkPages);
        }

        gridView.setOnItemClickListener(this);

        ImageButton backButton = (ImageButton) view.findViewById(R.id.pdfGridBackButton);
        RadioButton bookmarkModeButton = (RadioButton) view.findViewById(R.id.bookmarkMode);
        RadioButton documentModeButton = (RadioButton) view.findViewById(R.id.documentMode);

        // The checked button follows the grid's current bookmarkMode flag, so the radio state and
        // the grid contents agree.
        if (gridView.bookmarkMode)
            bookmarkModeButton.setChecked(true);
        else
            documentModeButton.setChecked(true);

        bookmarkModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBookmarks();
            }
        });

        documentModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDocument();
            }
        });

        TextView headerTitle = (TextView) view.findViewById(R.id.headerTitle);
        headerTitle.setText(title);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid is taken from the clicked view's parent, so item views must be direct children
        // of the grid.
        PDFGridView gridView = (PDFGridView) view.getParent();
        // The page index comes from the adapter's PageItem, not from the click position. The host
        // is cast to PDFViewerActivity, so any other host fails at this point.
        PdfGridAdapter.PageItem item = (PdfGridAdapter.PageItem) gridView.getAdapter().getItem(position);
        ((PDFViewerActivity) getActivity()).setReturnPage(item.pageIndex);
        getActivity().onBackPressed();
    }

    public void showBookmarks() {
        // Switches the flag and reloads. This needs the view to exist, since gridView is null
        // before onCreateView and after onDestroy.
        gridView.bookmarkMode = true;
        gridView.reload();
    }

    public void showDocument() {
        gridView.bookmarkMode = false;
        gridView.reload();
    }

    public void setBookmarkPages(ArrayList<Integer> bookmarkPages) {
        // Stored only here. It reaches the grid in onCreateView and only when a document is set.
        this.bookmarkPages = bookmarkPages;
    }

    public void goBack() {
        getActivity().onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before its view was created. Clearing the
        // field releases the adapter only once.
        if (gridView != null) {
            gridView.releaseAdapter();
            gridView = null;
        }
    }
}
