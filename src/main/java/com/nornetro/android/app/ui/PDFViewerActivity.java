/*
 * Shows one downloaded issue as a PDF, either in a scrolling PDFReader or, in landscape only, a
 * page-at-a-time PDFViewPager, together with a thumbnail strip, toolbars, a search box and overlay
 * fragments (grid, share, link) placed in one container. onCreate takes the issue, file, page and
 * overlay state from the saved bundle or the intent extras, then opens the Document and the
 * bookmark database. It opens the reader and restores the overlay recorded in fragmentState.
 * Toolbar actions check whether the pager is visible and send the command to the pager or to the
 * reader. currentPage, fragmentState, shouldShowPager and linkUrl are written by
 * onSaveInstanceState and read back by onCreate. Pressing back with no overlay plays a slide-out
 * animation whose end stores a bookmark for the current page and finishes.
 */
package com.nornetro.android.app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.radaee.pdf.BMDatabase;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.CustomPDFPageView;
import com.radaee.view.PDFViewPager;
import com.radaee.view.PageStripView;
import com.radaee.view.PageView;
import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.R;
import com.nornetro.android.app.Readpoint;
import com.nornetro.android.app.callback.ActionListener;
import com.nornetro.android.app.callback.PdfAnnotationListener;
import com.nornetro.android.app.callback.PdfPageListener;
import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.model.PageInfo;
import com.nornetro.android.app.ui.adapter.SearchResultAdapter;
import com.nornetro.android.app.ui.components.PDFReader;
import com.nornetro.android.app.ui.components.PDFThumbView;
import com.splunk.mint.Mint;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The activity is the one listener for pager page changes, the bookmark slide-out animation,
 * search result clicks, the thumbnail strip and the app's reader, annotation and fragment
 * callbacks, so every view reports page and mode changes back here.
 */
public class PDFViewerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
        Animation.AnimationListener, AdapterView.OnItemClickListener, PageStripView.PageChangeListener,
        ActionListener, PdfAnnotationListener, PdfPageListener {

    private ImageView progressImage;

    private Animation slideOutAnimation;

    private ImageView bookmarkImage;

    private TextView titleView;
    private PDFReader reader;

    private String issueName;

    /**
     * Zero-based page index, shown to the user as currentPage + 1 and saved across recreation.
     */
    private int currentPage;

    /**
     * -1 means no bookmark was read; each scan of the bookmark records overwrites it, so it ends
     * as the page of the last record visited.
     */
    private int lastBookmarkPage = -1;

    private Document document;

    private RelativeLayout topToolbar;

    private PDFThumbView thumbView;

    private ImageButton bookmarkButton;

    private ImageButton drawButton;

    private BMDatabase bookmarkDatabase;

    private TextView pageNumberView;

    private Button shareButton;

    private Button gridButton;

    private Button searchButton;

    private EditText searchEditText;

    private CallbackManager facebookManager;

    private LoginManager facebookLoginManager;

    /**
     * Taken from the open Document and used only for the "page/total" label.
     */
    private int pageCount;

    /**
     * In-memory copy of the bookmarked pages, kept in step by toggleBookmark and used to pick the
     * bookmark icon on every page change.
     */
    private ArrayList<Integer> bookmarkPages;

    private RelativeLayout searchBox;

    private ListView searchResults;

    private SearchResultAdapter searchAdapter;

    private LibraryItem issue;

    private String issueFileName;

    private ImageButton backButton;

    private Animation progressAnimation;

    /**
     * Passed unchanged to Document.Open with the issue path.
     */
    private final String password = "YOUR_PDF_PASSWORD";

    /**
     * A ActivityInfo screen-orientation value from AppHelper; saved so onCreate can tell whether
     * the device turned since the state was saved.
     */
    private int orientation;

    private ImageButton modeButton;

    private ImageButton selectionButton;

    private ImageButton noteButton;

    /**
     * The page view and annotation being edited; set by the annotation callbacks right before
     * showNoteDialog reads them.
     */
    private PageView annotPage;
    private Page.Annotation annotation;

    /**
     * Flipped on each press of the mode button; only the landscape branch of togglePagerMode acts
     * on it.
     */
    private boolean pagerToggled = false;

    private PDFViewPager pager;

    /**
     * -1 means no page to return to; otherwise back from the grid or pager fragment jumps there if
     * it differs from currentPage.
     */
    private int returnPage=-1;

    // 1: no fragment, 2: grid, 3: share, 4: link fragment shown
    private int fragmentState = 1;

    /**
     * Set to true whenever the pager is opened.
     */
    private boolean pagerActive = false;

    /**
     * URL shown by the link fragment; saved so fragmentState 4 can reopen the same link after
     * recreation.
     */
    private String linkUrl;

    /**
     * True only while landscape pager mode is on; saved and read back so the pager reopens after
     * rotation or recreation.
     */
    private boolean shouldShowPager=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viewer);

        // The SDK is initialized before the callback and login managers are created, because both
        // are later handed to ShareFragment.
        FacebookSdk.sdkInitialize(getApplicationContext());

        facebookManager = CallbackManager.Factory.create();
        facebookLoginManager = LoginManager.getInstance();

        // Splunk error reporting
        Mint.disableNetworkMonitoring();

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        // Google analytics
        GoogleAnalytics.getInstance(getBaseContext()).enableAutoActivityReports(getApplication());

        ((Readpoint) getApplication()).getTracker(Readpoint.TrackerId.APP_TRACKER);

        // Saved state takes precedence over intent extras, so a recreated activity restores its
        // own page, overlay and mode; one of the two bundles has to be present because every later
        // read goes through it.
        Bundle incoming = savedInstanceState;
        if (incoming == null)
            incoming = getIntent().getExtras();

        // The issue id key is read without a containsKey check, so it must always be supplied.
        issue = AppHelper.getInstance().getDatabaseHelper().getItemByIssueId(incoming.getString("READPOINT_PUB_ISSUE_ID"));



        // The file is the named one, else the issue's first local file; with neither, the user is
        // told and the activity finishes, and the return stops the PDF from being opened.
        if (incoming.containsKey("READPOINT_ISSUE_FILENAME")) {
            issueFileName = incoming.getString("READPOINT_ISSUE_FILENAME");
        } else if (issue.listLocalFiles().size() > 0) {
            issueFileName = issue.listLocalFiles().get(0);
        } else {
            Toast.makeText(this, "Issue not found. Please redownload.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (incoming.containsKey("READPOINT_PUB_ISSUE_NAME")) {
            issueName = incoming.getString("READPOINT_PUB_ISSUE_NAME");
        } else {
            issueName = "";
        }

        // Without a saved page the viewer starts on the first page, index 0.
        if (incoming.containsKey("READPOINT_ISSUE_PAGE")) {
            currentPage = incoming.getInt("READPOINT_ISSUE_PAGE");
        } else {
            currentPage = 0;
        }

        if (incoming.containsKey("READPOINT_VIEWER_FRAGMENT_SHOWN")) {
            fragmentState = incoming.getInt("READPOINT_VIEWER_FRAGMENT_SHOWN");
        }

        if (incoming.containsKey("READPOINT_VIEWER_LINK_URL")) {
            linkUrl = incoming.getString("READPOINT_VIEWER_LINK_URL");
        }

        if (incoming.containsKey("SHOULD_SHOW_PAGER")) {
            shouldShowPager = incoming.getBoolean("SHOULD_SHOW_PAGER");
        }

        // The PDF library is initialized before any Document is created or opened.
        Global.Init(this);
        document = new Document();
        // The path is built by plain concatenation, e.g. directory "/d/issue/" and file "p1" give
        // "/d/issue/p1.pdf", so the directory string must carry its trailing separator; the same
        // path is the bookmark record key.
        document.Open(issue.getDirectory().concat(issueFileName + ".pdf"), password);

        // Initialize bookmark database
        bookmarkDatabase = new BMDatabase();
        File filesPath = getFilesDir();
        // The bookmark database lives in the app's private files directory and is shared by all
        // issues, each with its own record.
        bookmarkDatabase.OpenOrCreate(filesPath.getAbsolutePath() + "/" + "bookmark.db");

        // Fill bookmarked pages
        bookmarkPages = new ArrayList<Integer>();
        // Each stored page is copied into bookmarkPages; the record is closed before any other
        // method opens it again.
        long recId = bookmarkDatabase.RecOpen(issue.getDirectory().concat(issueFileName + ".pdf"));
        int bookcount = bookmarkDatabase.RecGetCount(recId);
        for (int i = 0; i < bookcount; i++) {
            lastBookmarkPage = bookmarkDatabase.RecItemGetPage(recId, i);
            bookmarkPages.add(lastBookmarkPage);
        }
        bookmarkDatabase.RecClose(recId);

        // Views are bound before anything below touches the reader, pager, thumb strip or toolbar.
        bindViews();
        pageCount = document.GetPageCount();

        orientation = AppHelper.getOrientation(PDFViewerActivity.this);

        // A stored bookmark overrides the saved page, except when the bundle records a different
        // orientation. Example: saved page 4 in landscape and bookmark page 10, now in portrait,
        // keeps page 4. With no orientation key the bookmark page always wins.
        if (lastBookmarkPage != -1) {

            if (incoming.containsKey("READPOINT_VIEWER_ORIENTATION")) {
                if (incoming.getInt("READPOINT_VIEWER_ORIENTATION") == orientation)
                    currentPage = lastBookmarkPage;
            } else {
                currentPage = lastBookmarkPage;
            }


        }

        reader.setPdfFilename(issue.getDirectory().concat(issueFileName + ".pdf"));
        // Landscape opens the reader with 6 as the last argument, every other orientation with 3;
        // portrait and default also clear shouldShowPager, so pager mode survives only in
        // landscape.
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                reader.open(document, false, this, 6);
                Log.e("shouldshowpager", ""+shouldShowPager);
                // When the restored state asked for pager mode, the pager opens at currentPage and
                // the reader is hidden behind it.
                if (shouldShowPager) {
                    pager.setVisibility(View.VISIBLE);
                    pager.open(document, 1, currentPage);
                    pagerActive = true;
                    shouldShowPager = true;
                    reader.setVisibility(View.GONE);
                }

                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                shouldShowPager = false;

                reader.open(document, false, this, 3);
                break;
            default:
                shouldShowPager = false;

                reader.open(document, false, this, 3);
                break;

        }
        // The thumbnail strip gets the same Document and this activity as its listener, then the
        // reader and strip are both moved to currentPage.
        thumbView.loadDocument(document,this);
        reader.goToPage(currentPage);
        thumbView.setCurrentPage(currentPage);

        thumbView.invalidate();
        // The label is one-based, e.g. page index 0 of 20 shows "1/20".
        pageNumberView.setText((currentPage + 1) + "/" + pageCount);
        titleView.setText(issueName);

        // At startup the icon is compared only with the last bookmark read, not with the whole
        // bookmarkPages list.
        if (currentPage == lastBookmarkPage) {
            bookmarkButton.setImageResource(R.drawable.background_bookmarks_true_button);
        } else {
            bookmarkButton.setImageResource(R.drawable.background_bookmarks_button);
        }

        // drawButton is looked up here rather than in bindViews, and this has to happen before
        // setupToolbarListeners attaches its click listener.
        drawButton = (ImageButton) findViewById(R.id.drawButton);

        setupToolbarListeners();
        setupSearchUi();

        // Restores the overlay shown before recreation: 2 grid, 3 share, 4 link (using the saved
        // linkUrl); 1 shows none.
        if (fragmentState == 2)
            showGridFragment();
        else if(fragmentState == 3)
            showShareFragment();
        else if(fragmentState == 4)
            onLinkSelected(linkUrl);
        // Called once after setup; it flips the toolbars only when no overlay and no search box is
        // showing.
        onLayoutChanged();
    }

    private void setupSearchUi() {
        // Only the IME search action is handled and returns true; other editor actions return
        // false and keep their default behaviour.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    performSearch(searchEditText.getEditableText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        searchAdapter = new SearchResultAdapter(this);
        searchResults.setAdapter(searchAdapter);
        searchResults.setOnItemClickListener(PDFViewerActivity.this);

        // Results cached in AppHelper by onSearchResults are put back into the list, so a
        // recreated activity still shows the last search.
        if (AppHelper.getInstance().getSearchResults() != null) {
            searchAdapter.setResults(AppHelper.getInstance().getSearchResults());
            searchAdapter.refresh();
        }
    }

    private void setupToolbarListeners() {
        // Consuming every touch keeps taps on the toolbar from reaching the reader or pager
        // underneath it.
        topToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Brought to the front so the toolbar draws above the reader and pager, which share its
        // parent.
        topToolbar.bringToFront();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBookmark();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareFragment();
            }
        });

        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGridFragment();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                toggleSearchBox();
            }

        });

        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePagerMode();
            }

        });

        selectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelectionMode();
            }

        });

        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleNoteMode();
            }
        });

        // With this activity as listener, the slide-out started by onBackPressed ends in
        // onAnimationEnd, which stores the bookmark and finishes.
        slideOutAnimation.setAnimationListener(this);

        // draw button
        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrawMode();
            }
        });
    }

    /**
     * Works on whichever view is visible. In ink mode it calls toggleInk(1), saves if the document
     * is writable and shows the plain icon; otherwise toggleInk(0) and the selected icon.
     */
    private void toggleDrawMode() {
        if (pager.getVisibility()==View.VISIBLE) {
            if (pager.getPDFInkMode()) {
                pager.toggleInk(1);
                if(pager.canSave()==true)
                    pager.save();

                drawButton.setImageResource(R.drawable.draw_line);
            } else {
                pager.toggleInk(0);
                drawButton.setImageResource(R.drawable.draw_line_selected);
            }
        } else {
            if (reader.getPDFInkMode()) {
                reader.toggleInk(1);
                if(reader.canSave()==true)
                    reader.save();
                drawButton.setImageResource(R.drawable.draw_line);
            } else {
                reader.toggleInk(0);
                drawButton.setImageResource(R.drawable.draw_line_selected);
            }
        }
    }

    /**
     * Same pattern for line drawing, on the reader only: toggleLine(1) when line mode is on,
     * toggleLine(0) otherwise, with the draw icon switched to match.
     */
    private void toggleLineMode() {
        if (reader.getPDFLineMode()) {
            reader.toggleLine(1);
            drawButton.setImageResource(R.drawable.draw_line);
        } else {
            reader.toggleLine(0);
            drawButton.setImageResource(R.drawable.draw_line_selected);
        }
    }

    private void bindViews() {
        // Bind views
        reader = (PDFReader)findViewById(R.id.viewer_content);
        progressImage = (ImageView) findViewById(R.id.progressBar);
        searchBox = (RelativeLayout) findViewById(R.id.searchBox);
        searchEditText = (EditText) findViewById(R.id.editTextSearch);
        searchResults = (ListView) findViewById(R.id.searchResults);
        // An empty header row sits at list position 0; onItemClick reads items with
        // getItemAtPosition, which takes the header into account.
        View header = new View(PDFViewerActivity.this);
        searchResults.addHeaderView(header, null, true);
        // load search loading animation
        progressAnimation = AnimationUtils.loadAnimation(PDFViewerActivity.this, R.anim.progress_background);
        titleView = (TextView) findViewById(R.id.documentTitleTextView);
        pageNumberView = (TextView) findViewById(R.id.testTextView);
        thumbView = (PDFThumbView) findViewById(R.id.viewer_thumbview);
        bookmarkImage = (ImageView) findViewById(R.id.bookmarkImage);
        bookmarkImage.setVisibility(View.GONE);
        bookmarkImage.bringToFront();
        // Load slide out animation for bookmark
        slideOutAnimation = AnimationUtils.loadAnimation(PDFViewerActivity.this, R.anim.top_to_bottom);
        topToolbar = (RelativeLayout) findViewById(R.id.viewer_toolbar_top);
        bookmarkButton = (ImageButton) findViewById(R.id.bookmarkButton);
        searchButton = (Button) findViewById(R.id.searchButton);
        gridButton = (Button) findViewById(R.id.gridButton);
        shareButton = (Button) findViewById(R.id.shareButton);
        modeButton = (ImageButton) findViewById(R.id.modeButton);
        backButton = (ImageButton) findViewById(R.id.viewerBackButton);
        selectionButton = (ImageButton) findViewById(R.id.selectionButton);
        noteButton = (ImageButton) findViewById(R.id.textButton);
        // The selection and note icons start out matching the reader's current modes.
        if(reader.getPDFSelectMode())
            selectionButton.setImageResource(R.drawable.highlight_icon_selected);
        else
            selectionButton.setImageResource(R.drawable.highlight_icon);
        if(reader.getPDFNote())
            noteButton.setImageResource(R.drawable.textannot_icon_selected);
        else
            noteButton.setImageResource(R.drawable.textannot_icon);
        pager = (PDFViewPager) findViewById(R.id.pdf_pager);
        // The pager reports page, search and annotation events to this activity, as the reader
        // does through open.
        pager.setPagerReaderListener(this);
        pager.addOnPageChangeListener(this);
    }
    /**
     * Jumps the visible view to the page and records it as currentPage, whichever view did the
     * jump.
     */
    @Override
    public void onPageRequested(int pageNumber) {
        if (pager.getVisibility()==View.VISIBLE) {
            pager.setCurrentItem(pageNumber);
        } else {
            reader.goToPage(pageNumber);
        }
        currentPage = pageNumber;
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The result's getWidth value is used as the target page number. In pager mode the pager
        // moves and both views get the hit; otherwise only the reader gets it and moves through
        // onPageRequested.
        PageInfo info;

        info = (PageInfo) adapterView.getItemAtPosition(position);
        int offset = info.getWidth();

        if (pager.getVisibility()==View.VISIBLE) {
            pager.setCurrentItem(offset);
            reader.setCurrentFind(info);
            pager.setCurrentFind(info);
        } else {
            reader.setCurrentFind(info);
            onPageRequested(offset);
        }
    }

    /**
     * The bookmark image is hidden until the slide-out starts, then raised above everything and
     * shown.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        bookmarkImage.bringToFront();
        bookmarkImage.setVisibility(View.VISIBLE);
    }

    /**
     * Scans the issue's record for currentPage and inserts a bookmark named "Bookmark" plus the
     * issue's pbn id only when none exists. Example: leaving on page 12 with bookmarks {3} adds
     * 12. Then it closes the record and finishes the activity.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        boolean exists = false;

        long recId = bookmarkDatabase.RecOpen(issue.getDirectory().concat(issueFileName + ".pdf"));
        int bookcount = bookmarkDatabase.RecGetCount(recId);
        for (int i = 0; i < bookcount; i++) {
            lastBookmarkPage = bookmarkDatabase.RecItemGetPage(recId, i);
            if (lastBookmarkPage == currentPage) {
                exists = true;
                break;
            }
        }

        if (exists) {
            bookmarkDatabase.RecClose(recId);
        } else {
            bookmarkDatabase.RecItemInsert(recId, "Bookmark" + issue.getPbnId(), currentPage);
            bookmarkDatabase.RecClose(recId);
        }
        finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Hides the keyboard using the search field's window token, whichever view has focus.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * Queries shorter than two characters after trimming are ignored, e.g. " a " trims to "a" and
     * starts nothing.
     */
    public void performSearch(String searchString) {
        if (searchString == null || searchString.trim().length() < 2)
            return;

        // The spinner runs until onSearchResults stops it; the search runs on the visible view
        // with the same arguments in both cases.
        progressImage.setVisibility(View.VISIBLE);
        progressImage.startAnimation(progressAnimation);
        if (pager.getVisibility()==View.VISIBLE) {
            pager.findStart(searchString,false,false);
            pager.find(1);
        } else {
            reader.findStart(searchString,false,false);
            reader.find(1);
        }
    }


    /**
     * Results are cached in AppHelper so setupSearchUi can restore them; the adapter is created
     * here if setup has not made one yet.
     */
    @Override
    public void onSearchResults(ArrayList<PageInfo> pages) {
        if (searchAdapter == null)
            searchAdapter = new SearchResultAdapter(PDFViewerActivity.this);

        AppHelper.getInstance().setSearchResults(pages);

        progressImage.clearAnimation();
        progressImage.setVisibility(View.INVISIBLE);

        searchAdapter.setResults(pages);
        searchAdapter.refresh();
    }


    /**
     * i is declared outside the loop so that, on a match, it still holds the record index that
     * RecItemRemove needs.
     */
    private void toggleBookmark() {
        boolean exists = false;

        long recId = bookmarkDatabase.RecOpen(issue.getDirectory().concat(issueFileName + ".pdf"));
        int bookcount = bookmarkDatabase.RecGetCount(recId);
        int i = 0;
        for (i = 0; i < bookcount; i++) {
            lastBookmarkPage = bookmarkDatabase.RecItemGetPage(recId, i);
            if (lastBookmarkPage == currentPage) {
                exists = true;
                break;
            }
        }

        // The cast calls List.remove(Object) rather than remove(int): with currentPage 5 and [2,
        // 5] it removes the value 5 instead of looking for index 5, which would throw.
        if (exists) {
            if (bookmarkPages.contains(currentPage)) {
                bookmarkPages.remove((Integer) currentPage);
            }
            bookmarkButton.setImageResource(R.drawable.background_bookmarks_button);
            bookmarkDatabase.RecItemRemove(recId, i);
            bookmarkDatabase.RecClose(recId);
        } else {
            bookmarkButton.setImageResource(R.drawable.background_bookmarks_true_button);
            bookmarkPages.add(currentPage);
            bookmarkDatabase.RecItemInsert(recId, "Bookmark" + issue.getPbnId(), currentPage);
            bookmarkDatabase.RecClose(recId);
        }
    }

    /**
     * Closing the box also hides the keyboard; opening it leaves the keyboard alone.
     */
    private void toggleSearchBox() {
        if (searchBox.getVisibility() == View.VISIBLE) {
            searchBox.setVisibility(View.GONE);
            hideKeyboard();
        } else {
            searchBox.setVisibility(View.VISIBLE);
        }
    }



    /**
     * An existing fragment with the same tag is reused, so pressing the button again refreshes its
     * data instead of adding a second copy.
     */
    private void showGridFragment() {
        FragmentManager fm = getSupportFragmentManager();
        PdfGridFragment fragment = new PdfGridFragment();
        if (fm.findFragmentByTag("gridview_fragment") != null)
            fragment = (PdfGridFragment) fm.findFragmentByTag("gridview_fragment");

        // Bookmarks are read again from the database, sorted, so the grid shows changes made since
        // startup.
        ArrayList<Integer> pages = loadBookmarks();
        fragment.setDocument(document);
        fragment.setBookmarkPages(pages);
        fragment.setTitle(issueName);

        if (!fragment.isAdded()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.mViewerFragContainer, fragment, "gridview_fragment");
            ft.commit();
        }
        // The toolbar is hidden while the overlay shows, and fragmentState 2 lets
        // onSaveInstanceState restore it.
        topToolbar.setVisibility(View.GONE);
        fragmentState = 2;
    }

    /**
     * The shared image is always taken from the reader for currentPage, even while the pager is
     * showing.
     */
    private void showShareFragment() {
        String imagePath = reader.getPageImagePath(currentPage);
        FragmentManager fm = getSupportFragmentManager();
        ShareFragment fragment = new ShareFragment();
        hideKeyboard();
        if (fm.findFragmentByTag("share_fragment") != null)
            fragment = (ShareFragment) fm.findFragmentByTag("share_fragment");
        // The pager is hidden so the share fragment is visible; onBackPressed shows it again when
        // shouldShowPager is set.
        if(pager.getVisibility()==View.VISIBLE){
            pager.setVisibility(View.GONE);
        }
        fragment.setLoginManager(facebookLoginManager);
        fragment.setCallbackManager(facebookManager);
        fragment.setImagePath(imagePath);
        fragment.setTitle(issueName);

        if (!fragment.isAdded()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.mViewerFragContainer, fragment, "share_fragment");
            ft.commit();
        }
        topToolbar.setVisibility(View.GONE);
        fragmentState = 3;
    }

    /**
     * Builds a fresh list from the database and sorts it ascending, e.g. stored pages 9, 2, 5
     * return [2, 5, 9].
     */
    public ArrayList<Integer> loadBookmarks() {
        ArrayList<Integer> bookmarks = new ArrayList<Integer>();

        long recId = bookmarkDatabase.RecOpen(issue.getDirectory().concat(issueFileName + ".pdf"));
        int bookcount = bookmarkDatabase.RecGetCount(recId);

        for (int i = 0; i < bookcount; i++) {
            bookmarks.add(bookmarkDatabase.RecItemGetPage(recId, i));
        }
        bookmarkDatabase.RecClose(recId);

        Collections.sort(bookmarks);
        return bookmarks;
    }

    /**
     * Only the landscape cases switch views: on, the pager opens at currentPage over a hidden
     * reader; off, the pager closes and the reader is shown and refreshed.
     */
    private void togglePagerMode() {

        orientation = AppHelper.getOrientation(PDFViewerActivity.this);
        pagerToggled = !pagerToggled;
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                if (pagerToggled) {
                    pager.setVisibility(View.VISIBLE);
                    pager.open(document, 1, currentPage);
                    pagerActive = true;
                    shouldShowPager = true;
                    reader.setVisibility(View.GONE);
                } else {
                    pager.close();
                    shouldShowPager = false;

                    pager.setVisibility(View.GONE);
                    reader.setVisibility(View.VISIBLE);
                    reader.refresh();

                }
                break;
        }


    }

    /**
     * The reader and pager are closed before the Document they were opened with; temp files are
     * removed and the bookmark database is closed last.
     */
    @Override
    public void onDestroy() {

        if (reader != null)
            reader.close();
        if (pager != null)
            pager.close();
        if (document != null)
            document.Close();
        Global.RemoveTmp();
        if (bookmarkDatabase != null)
            bookmarkDatabase.Close();
        super.onDestroy();
    }

    /**
     * Writes the same keys onCreate reads; the link URL is added only when one is set, so
     * onCreate's containsKey check leaves linkUrl null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        save.putString("READPOINT_PUB_ISSUE_ID", issue.getItemId());
        save.putString("READPOINT_ISSUE_FILENAME", issueFileName);
        save.putString("READPOINT_PUB_ISSUE_NAME", issueName);
        save.putInt("READPOINT_ISSUE_PAGE", currentPage);
        save.putInt("READPOINT_VIEWER_ORIENTATION", orientation);
        save.putInt("READPOINT_VIEWER_FRAGMENT_SHOWN", fragmentState);
        save.putBoolean("SHOULD_SHOW_PAGER", shouldShowPager);
        if (linkUrl != null)
            save.putString("READPOINT_VIEWER_LINK_URL", linkUrl);
    }

    /**
     * Called when the reader or thumbnail strip changes page: it updates the strip, currentPage,
     * the bookmark icon from bookmarkPages and the one-based label.
     */
    @Override
    public void onPageChanged(int page) {
        thumbView.setCurrentPage(page);
        currentPage = page;
        if (bookmarkPages.contains(currentPage)) {
            bookmarkButton.setImageResource(R.drawable.background_bookmarks_true_button);
        } else {
            bookmarkButton.setImageResource(R.drawable.background_bookmarks_button);
        }
        pageNumberView.setText((page + 1) + "/" + pageCount);
    }

    /**
     * Page to jump back to when the grid or pager fragment is closed; -1 leaves the page
     * unchanged.
     */
    public void setReturnPage(int page) {
        returnPage = page;
    }

    /**
     * Fragments are checked in a fixed order (pager, grid, share, link) and only the first one
     * found is removed, so each back press closes one overlay.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        if (fm.findFragmentByTag("pager_fragment") != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fm.findFragmentByTag("pager_fragment"));
            ft.commit();
            topToolbar.setVisibility(View.VISIBLE);
            // Returns to the page chosen in the overlay, e.g. returnPage 7 with currentPage 2
            // calls goToPage(7).
            if (returnPage != -1 && returnPage != currentPage) {
                reader.goToPage(returnPage);
            }
            fragmentState = 1;


        } else if (fm.findFragmentByTag("gridview_fragment") != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fm.findFragmentByTag("gridview_fragment"));
            ft.commit();
            topToolbar.setVisibility(View.VISIBLE);
            if (returnPage != -1 && returnPage != currentPage) {
                // The jump goes to the pager when pager mode is on, otherwise to the reader.
                if (shouldShowPager)
                    pager.setCurrentItem(returnPage);
                else
                    reader.goToPage(returnPage);
            }

            fragmentState = 1;


        } else if (fm.findFragmentByTag("share_fragment") != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fm.findFragmentByTag("share_fragment"));
            ft.commit();
            topToolbar.setVisibility(View.VISIBLE);

            // Undoes showShareFragment hiding the pager.
            if (shouldShowPager)
                pager.setVisibility(View.VISIBLE);

            fragmentState = 1;



        } else if (fm.findFragmentByTag("link_fragment") != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fm.findFragmentByTag("link_fragment"));
            ft.commit();
            topToolbar.setVisibility(View.VISIBLE);

            fragmentState = 1;


            // Clearing the URL keeps a closed link from being saved and reopened.
            linkUrl = null;
        } else {
            // With no overlay open, the cached search is dropped and the slide-out starts; the
            // activity closes only when that animation ends, not through the default back
            // behaviour.
            AppHelper.getInstance().setSearchResults(null);

            bookmarkImage.setVisibility(View.INVISIBLE);
            bookmarkImage.startAnimation(slideOutAnimation);
        }
    }

    /**
     * Get current orientation of the activity
     */
    public int getOrientation() {
        return orientation;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Twitter login result is forwarded, and only while the share fragment is
        // attached.
        if (requestCode == ShareFragment.TWITTER_LOGIN
                && getSupportFragmentManager().findFragmentByTag("share_fragment") != null) {
            getSupportFragmentManager()
                    .findFragmentByTag("share_fragment")
                    .onActivityResult(requestCode,
                            resultCode, data);
        }
    }

    /**
     * Keeps the annotation and its page for the note dialog, then hands both to the reader and has
     * it carry out the annotation.
     */
    @Override
    public void onAnnotationAdded(PageView view, Page.Annotation annot) {
        annotation = annot;
        annotPage = view;
        reader.setAnnotation(annot);
        reader.setAnnotationPage(view);
        reader.performAnnotation();
    }

    /**
     * Refreshes the thumbnail of the page jumped to and matches the note icon to the note mode of
     * the visible view.
     */
    @Override
    public void onPageJumped(int page) {
        thumbView.refreshPage(page);
        if (pager.getVisibility()==View.VISIBLE) {
            if (pager.getPDFNote()) {
                noteButton.setImageResource(R.drawable.textannot_icon_selected);
            } else {
                noteButton.setImageResource(R.drawable.textannot_icon);
            }
        } else if (reader.getPDFNote()) {
            noteButton.setImageResource(R.drawable.textannot_icon_selected);
        } else {
            noteButton.setImageResource(R.drawable.textannot_icon);
        }
    }

    /**
     * Opens the note editor for the annotation stored by the last annotation callback.
     */
    @Override
    public void onNoteRequested() {
        showNoteDialog();
    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * A pager page change also moves the reader, so switching back to the reader shows the same
     * page.
     */
    @Override
    public void onPageSelected(int page) {
        thumbView.setCurrentPage(page);
        currentPage = page;
        if (bookmarkPages.contains(currentPage)) {
            bookmarkButton.setImageResource(R.drawable.background_bookmarks_true_button);
        } else {
            bookmarkButton.setImageResource(R.drawable.background_bookmarks_button);
        }
        reader.goToPage(page);
        pageNumberView.setText((page + 1) + "/" + pageCount);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Acts only in fragmentState 1 with the search box hidden; it then flips the top toolbar,
     * bottom toolbar, page label and title between hidden and visible.
     */
    @Override
    public void onLayoutChanged() {
        if (searchBox.getVisibility() != View.VISIBLE && fragmentState != 2
                && fragmentState != 4 && fragmentState != 3) {
            if (topToolbar.getVisibility() == View.VISIBLE) {
                topToolbar.setVisibility(View.GONE);
                findViewById(R.id.viewer_toolbar_bottom).setVisibility(View.INVISIBLE);
                pageNumberView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
            } else {
                topToolbar.setVisibility(View.VISIBLE);
                findViewById(R.id.viewer_toolbar_bottom).setVisibility(View.VISIBLE);
                pageNumberView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a "No More Found" toast whenever loading is reported as finished.
     */
    @Override
    public void onLoadingChanged(boolean loading) {
        if (!loading) {
            Toast.makeText(PDFViewerActivity.this, "No More Found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null means no hits; a non-null list, even an empty one, fills the results and reports its
     * size, e.g. "Found 0 results".
     */
    @Override
    public void onSearchFinished(ArrayList<PageInfo> result) {
        if (result == null) {
            Toast.makeText(PDFViewerActivity.this, "No Results Found", Toast.LENGTH_LONG).show();
        } else {
            onSearchResults(result);
            Toast.makeText(PDFViewerActivity.this, "Found " + result.size() + " results", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the pager is refreshed, and only while it is visible.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {
        if(pager!=null && pager.getVisibility()==View.VISIBLE){
            pager.refresh();
        }


    }

    /**
     * Accepts only links whose text contains "http", "mailto" or "tel" anywhere, e.g. "page:3" is
     * ignored; the URL is kept in linkUrl so state 4 can reopen it.
     */
    @Override
    public void onLinkSelected(String link) {
        if (link != null && (link.contains("http") || link.contains("mailto") || link.contains("tel"))) {
            FragmentManager fm = getSupportFragmentManager();

            LinkFragment fragment = new LinkFragment();
            if (fm.findFragmentByTag("link_fragment") != null)
                fragment = (LinkFragment) fm.findFragmentByTag("link_fragment");
            fragment.setListener(this);
            fragment.setUrl(link);
            linkUrl = link;

            if (!fragment.isAdded()) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.mViewerFragContainer, fragment, "link_fragment");
                ft.commit();
            }
            topToolbar.setVisibility(View.GONE);
            fragmentState = 4;

        }
    }

    /**
     * Cancel from the link fragment, set as its listener above, behaves like the back key and
     * closes the topmost overlay.
     */
    @Override
    public void onCancel() {
        onBackPressed();
    }

    /**
     * Sends a screen-view hit on every resume, then sets the analytics log level and pushes queued
     * local hits.
     */
    @Override
    public void onResume() {
        super.onResume();
        Tracker tracker = ((Readpoint) getApplication()).getTracker(Readpoint.TrackerId.APP_TRACKER);
        tracker.setAppVersion("2.0");
        tracker.setScreenName("Readpoint Activity Views");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Google Analytics
        GoogleAnalytics.getInstance(getBaseContext()).getLogger().setLogLevel(0);
        GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits();
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Closing an overlay re-runs the toolbar toggle.
     */
    @Override
    public void onDismiss() {
        onLayoutChanged();
    }

    /**
     * Markup dialog for text selected in the reader: the three radio choices call addMarkup with
     * 0, 6 or 7, and no choice counts as a failure. The document is saved only after a successful
     * markup.
     */
    @Override
    public void onSearch(String selected) {


        //create an AlertDialog
        LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_selection, null);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.rad_group);
        AlertDialog.Builder de = new AlertDialog.Builder(this);
        //set the dialog parameters
        de.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int which) {
                if (reader.canSave()) {
                    boolean result;
                    if (radioGroup.getCheckedRadioButtonId() == R.id.rad_highlight)
                        result = reader.addMarkup(0);
                    else if (radioGroup.getCheckedRadioButtonId() == R.id.rad_highlightred)
                        result = reader.addMarkup(6);
                    else if (radioGroup.getCheckedRadioButtonId() == R.id.rad_highlightgray)
                        result = reader.addMarkup(7);
                    else
                        result = false;
                    if (!result) {
                        Toast.makeText(PDFViewerActivity.this, "Add annotation failed",
                                Toast.LENGTH_SHORT).show();
                    } else
                        reader.save();
                } else
                    Toast.makeText(PDFViewerActivity.this, "Can't write or encrypted",
                            Toast.LENGTH_SHORT).show();

                // Selection mode is toggled after the markup attempt, and the icon is then set
                // from the reader's state.
                toggleSelectionMode();

                if (reader.getPDFSelectMode())
                    selectionButton.setImageResource(R.drawable.highlight_icon_selected);
                else
                    selectionButton.setImageResource(R.drawable.highlight_icon);
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        de.setTitle("Process selected text");
        // Not cancelable, so only OK or Cancel close the dialog.
        de.setCancelable(false);
        de.setView(dialogView);

        AlertDialog diag = de.create();
        diag.show();
    }

    /**
     * Toggles text selection on the visible view and sets the highlight icon from that view's new
     * state.
     */
    private void toggleSelectionMode() {
        if (pager.getVisibility()==View.VISIBLE) {
            pager.toggleSelect();
            if (pager.getPDFSelectMode()) {

                selectionButton.setImageResource(R.drawable.highlight_icon_selected);

            } else {
                selectionButton.setImageResource(R.drawable.highlight_icon);
            }
        } else {
            reader.toggleSelect();
            if (reader.getPDFSelectMode()) {

                selectionButton.setImageResource(R.drawable.highlight_icon_selected);

            } else {
                selectionButton.setImageResource(R.drawable.highlight_icon);
            }
        }
    }

    /**
     * Toggles note mode on the visible view and sets the note icon from that view's new state.
     */
    private void toggleNoteMode() {
        if (pager.getVisibility()==View.VISIBLE) {
            pager.toggleNote();
            if (pager.getPDFNote()) {
            noteButton.setImageResource(R.drawable.textannot_icon_selected);

            } else {
                noteButton.setImageResource(R.drawable.textannot_icon);
            }
        } else {
            reader.toggleNote();
            if (reader.getPDFNote()) {
                noteButton.setImageResource(R.drawable.textannot_icon_selected);
            } else {
                noteButton.setImageResource(R.drawable.textannot_icon);
            }
        }
    }

    /**
     * Edits the annotation and page view last stored by an annotation callback; without a page
     * view, or when it has no page, no dialog is shown.
     */
    public void showNoteDialog() {


        LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
        final EditText txt_subj = (EditText) dialogView.findViewById(R.id.txt_subj);
        final EditText txt_content = (EditText) dialogView.findViewById(R.id.txt_content);

        Object annot_page = null;
        if(annotPage!=null) {
            annot_page = annotPage.getPage();
        }
        if (annot_page == null) {

            return;
        }
        AlertDialog.Builder de = new AlertDialog.Builder(this);
        de.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK writes subject and text into the annotation; the pager saves then ends the
                // annotation, while the reader ends then saves. With no annotation it only ends
                // annotation mode.
                String subj = txt_subj.getText().toString();
                String cont = txt_content.getText().toString();
                if (annotation != null) {
                    annotation.SetPopupSubject(subj);
                    annotation.SetPopupText(cont);

                    dialog.dismiss();
                    if (pager.getVisibility()==View.VISIBLE) {
                        pager.save();
                        pager.endAnnotation();
                    } else {
                        reader.endAnnotation();
                        reader.save();
                    }
                } else {
                    dialog.dismiss();
                    if (pager.getVisibility()==View.VISIBLE) {
                        pager.endAnnotation();
                    } else {
                        reader.endAnnotation();
                    }
                }
                // After any button the note icon is set again from the visible view, since ending
                // an annotation can change note mode.
                if (pager.getVisibility()==View.VISIBLE) {
                    if (pager.getPDFNote()) {
                        noteButton.setImageResource(R.drawable.textannot_icon_selected);
                    } else {
                        noteButton.setImageResource(R.drawable.textannot_icon);
                    }

                } else {
                    if (reader.getPDFNote())
                        noteButton.setImageResource(R.drawable.textannot_icon_selected);
                    else
                        noteButton.setImageResource(R.drawable.textannot_icon);
                }
            }
        }).setNeutralButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete points the reader at the stored page and annotation, removes the
                // annotation from its page, then ends and saves on the visible view.
                reader.setAnnotationPage(annotPage);
                reader.setAnnotation(annotation);
                annotation.RemoveFromPage();

                dialog.dismiss();
                if (pager.getVisibility()==View.VISIBLE) {

                    pager.save();
                    pager.endAnnotation();
                    if (pager.getPDFNote())
                        noteButton.setImageResource(R.drawable.textannot_icon_selected);
                    else
                        noteButton.setImageResource(R.drawable.textannot_icon);
                } else {
                    reader.endAnnotation();
                    reader.save();
                    if (reader.getPDFNote())
                        noteButton.setImageResource(R.drawable.textannot_icon_selected);
                    else
                        noteButton.setImageResource(R.drawable.textannot_icon);
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (pager.getVisibility()==View.VISIBLE) {
                    pager.endAnnotation();
                    if (pager.getPDFNote())
                        noteButton.setImageResource(R.drawable.textannot_icon_selected);
                    else
                        noteButton.setImageResource(R.drawable.textannot_icon);
                } else {
                    reader.endAnnotation();
                    if (reader.getPDFNote())
                        noteButton.setImageResource(R.drawable.textannot_icon_selected);
                    else
                        noteButton.setImageResource(R.drawable.textannot_icon);
                }
            }
        });
        de.setTitle("Note content");
        de.setCancelable(false);
        de.setView(dialogView);
        // The fields are filled with the annotation's current popup subject and text before the
        // dialog shows.
        txt_subj.setText(annotation.GetPopupSubject());
        txt_content.setText(annotation.GetPopupText());

        AlertDialog diag = de.create();
        diag.show();
    }

    /**
     * The page view comes from the reader by page number, even while the pager is showing.
     */
    @Override
    public void onAnnotationSelected(int pageNo, Page.Annotation annot) {
        PageView pageView = reader.getPageView(pageNo);

        annotation = annot;
        annotPage = pageView;
        showNoteDialog();
    }

    /**
     * Opens the same note dialog for the annotation the view reports.
     */
    @Override
    public void onAnnotationRemoved(PageView page, Page.Annotation annot) {
        annotPage = page;
        annotation = annot;
        showNoteDialog();
    }

    /**
     * Pager counterpart of onSearch: the markup is added and saved through the pager, and the page
     * view's selection is cleared when the dialog closes.
     */
    @Override
    public void onTextSelected(String selected, final CustomPDFPageView pageView) {

        //create an AlertDialog
        LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_selection, null);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.rad_group);
        AlertDialog.Builder de = new AlertDialog.Builder(this);
        //set the dialog parameters
        de.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int which) {

                if (pager.canSave()) {
                    boolean result;
                    if (radioGroup.getCheckedRadioButtonId() == R.id.rad_highlight)
                        result = pager.addMarkup(0);
                    else if (radioGroup.getCheckedRadioButtonId() == R.id.rad_highlightred)
                        result = pager.addMarkup(6);
                    else if (radioGroup.getCheckedRadioButtonId() == R.id.rad_highlightgray)
                        result = pager.addMarkup(7);
                    else
                        result = false;
                    if (!result) {
                        Toast.makeText(PDFViewerActivity.this, "Add annotation failed",
                                Toast.LENGTH_SHORT).show();
                    } else
                        pager.save();
                } else
                    Toast.makeText(PDFViewerActivity.this, "Can't write or encrypted",
                            Toast.LENGTH_SHORT).show();
                // pageView.clearSelection() runs on both OK and Cancel, so the page view is handled the same way
                // whichever button closes the dialog.
                pageView.clearSelection();
                // After the markup attempt, selection mode is toggled on the visible view and the
                // icon is set from the pager's state.
                toggleSelectionMode();

                if (pager.getPDFSelectMode())
                    selectionButton.setImageResource(R.drawable.highlight_icon_selected);
                else
                    selectionButton.setImageResource(R.drawable.highlight_icon);
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                pageView.clearSelection();
            }
        });
        de.setTitle("Process selected text");
        de.setCancelable(false);
        de.setView(dialogView);


        AlertDialog diag = de.create();
        diag.show();

    }

    /**
     * Only the pager follows this request; when the reader is showing, nothing moves.
     */
    @Override
    public void onGoToPage(int page) {
        if (pager.getVisibility()==View.VISIBLE) {
            pager.goToPage(page);
        }
    }
}
