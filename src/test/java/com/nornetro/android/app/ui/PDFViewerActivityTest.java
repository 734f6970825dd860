/*
 * Robolectric tests, with native graphics, of the viewer's paging, its page and bookmark grids,
 * bookmarks kept between openings, and search. They use a fresh ViewerFixture holding a four-page
 * issue. The page label, shown as current/total, is what most assertions read. Each move is
 * followed by the fixture's draw, which advances the looper's clock and renders the window, before
 * the label is read.
 */
package com.nornetro.android.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.nornetro.android.app.R;
import com.radaee.view.PDFViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFViewerActivityTest {
	private ViewerFixture viewer;

	@Before
	public void setUp() throws Exception {
		// Only builds the fixture; each test opens the viewer itself, since one test opens and
		// closes it several times on the same issue.
		viewer = new ViewerFixture();
	}

	/**
	 * A horizontal drag at y 200 through its midpoint: forward runs from x 250 to 50 and gives the
	 * next page, backward from 50 to 250 and gives the previous one.
	 */
	private void swipe(boolean forward) {
		float from = forward ? 250 : 50;
		float to = forward ? 50 : 250;
		ViewerFixture.drag(viewer.reader(), from, 200, (from + to) / 2, 200, to, 200);
		viewer.draw();
	}

	/**
	 * The drawable resource the bookmark button's image was created from, which tells the
	 * bookmarked icon from the plain one.
	 */
	private int bookmarkIcon() {
		return shadowOf(((ImageButton) viewer.activity.findViewById(R.id.bookmarkButton)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensAtTheFirstPageWithItsLabelAndTitle() throws Exception {
		viewer.open();
		assertEquals("1/4", viewer.pageLabel());
		assertEquals("Harbour Gazette 12", ((TextView) viewer.activity.findViewById(R.id.documentTitleTextView)).getText().toString());
	}

	@Test
	public void turnsPagesBySwipesAndJumpsFromTheThumbnailStrip() throws Exception {
		viewer.open();
		swipe(true);
		assertEquals("2/4", viewer.pageLabel());
		swipe(false);
		assertEquals("1/4", viewer.pageLabel());
		View strip = viewer.activity.findViewById(R.id.viewer_thumbview);
		// Thumbnail width from the strip height: (height - 8) / 500 * 400; e.g. a 108 px strip
		// gives 100 / 500 * 400 = 80. Tapping two thumbnails plus their 8 px gaps right of the
		// centre moves from page 1 to page 3.
		int thumb = (int) ((strip.getHeight() - 8) / 500f * 400);
		ViewerFixture.tap(strip, strip.getWidth() / 2 + 2 * (thumb + 8), strip.getHeight() / 2);
		viewer.draw();
		assertEquals("3/4", viewer.pageLabel());
		swipe(true);
		assertEquals("4/4", viewer.pageLabel());
		// Forward from the last page stays on page 4, so one step back gives page 3.
		swipe(true);
		swipe(false);
		assertEquals("3/4", viewer.pageLabel());
	}

	/**
	 * In landscape, modeButton swaps the portrait reader (GONE) for the pager (VISIBLE). A
	 * right-to-left drag moves the pager to item 1, page 2 of 4, and a second click swaps back.
	 */
	@Test
	@Config(qualifiers = "land")
	public void showsOnePageAtATimeInThePagerInLandscape() throws Exception {
		viewer.open();
		viewer.click(R.id.modeButton);
		PDFViewPager pager = (PDFViewPager) viewer.activity.findViewById(R.id.pdf_pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(View.GONE, viewer.reader().getVisibility());
		viewer.draw();
		ViewerFixture.drag(pager, 400, 150, 300, 150, 200, 150, 100, 150);
		viewer.draw();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/4", viewer.pageLabel());
		viewer.click(R.id.modeButton);
		assertEquals(View.GONE, pager.getVisibility());
		assertEquals(View.VISIBLE, viewer.reader().getVisibility());
	}

	@Test
	public void jumpsToAPageFromTheGridOfPagesAndOfBookmarks() throws Exception {
		viewer.open();
		viewer.click(R.id.gridButton);
		GridView grid = (GridView) viewer.activity.findViewById(R.id.thumbsGridView);
		assertEquals(4, grid.getAdapter().getCount());
		// Position 2 in the page grid is page 3.
		grid.performItemClick(grid.getChildAt(2), 2, 0);
		viewer.draw();
		assertEquals("3/4", viewer.pageLabel());
		// Bookmarks page 3 and then leaves it, so the bookmark grid below has something to jump
		// back to.
		viewer.click(R.id.bookmarkButton);
		swipe(false);
		assertEquals("2/4", viewer.pageLabel());

		viewer.click(R.id.gridButton);
		grid = (GridView) viewer.activity.findViewById(R.id.thumbsGridView);
		// In bookmark mode the same grid holds one cell, the page-3 bookmark, and tapping it goes
		// back there.
		viewer.click(R.id.bookmarkMode);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		viewer.draw();
		assertEquals("3/4", viewer.pageLabel());
	}

	@Test
	public void keepsABookmarkAcrossOpeningsAndOpensAtTheLastOne() throws Exception {
		viewer.open();
		swipe(true);
		viewer.click(R.id.bookmarkButton);
		// Bookmarking swaps the button to the true-variant icon, and the icon is still set after
		// reopening.
		assertEquals(R.drawable.background_bookmarks_true_button, bookmarkIcon());
		viewer.close();

		viewer.open();
		assertEquals("2/4", viewer.pageLabel());
		assertEquals(R.drawable.background_bookmarks_true_button, bookmarkIcon());
		viewer.click(R.id.bookmarkButton);
		assertEquals(R.drawable.background_bookmarks_button, bookmarkIcon());
		viewer.close();

		// With the bookmark removed the viewer opens at page 1. After paging to 3, back finishes
		// the activity, and the next opening resumes at page 3.
		viewer.open();
		assertEquals("1/4", viewer.pageLabel());
		swipe(true);
		swipe(true);
		viewer.activity.onBackPressed();
		viewer.draw();
		assertTrue(viewer.activity.isFinishing());
		viewer.close();

		viewer.open();
		assertEquals("3/4", viewer.pageLabel());
	}

	@Test
	public void searchListsTheMatchesAndAResultOpensItsPage() throws Exception {
		viewer.open();
		viewer.click(R.id.searchButton);
		EditText query = (EditText) viewer.activity.findViewById(R.id.editTextSearch);
		ListView results = (ListView) viewer.activity.findViewById(R.id.searchResults);
		// A one-letter query ends with the progress bar invisible and one result row.
		query.setText("o");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(View.INVISIBLE, viewer.activity.findViewById(R.id.progressBar).getVisibility());
		assertEquals(1, results.getCount());

		// "ocean" gives three rows. The third shows 20 characters of text, then "..." and "(#3)",
		// and tapping it shows page 4/4.
		query.setText("ocean");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		viewer.draw();
		assertEquals(3, results.getCount());
		assertEquals("Ocean swimming in wi... (#3)", ((TextView) results.getChildAt(2)).getText().toString());
		results.performItemClick(results.getChildAt(2), 2, 0);
		viewer.draw();
		assertEquals("4/4", viewer.pageLabel());
	}
}
