/*
 * Binds library grid cells from a database cursor, looking up each row's issue through the shared
 * database helper. Each cell is drawn either plain, with one issue's thumbnail and a status
 * overlay, or stacked, with up to three thumbnails of issues sharing a publication name plus their
 * count. Stacking needs setStackingEnabled(true), more than one issue under the name, an issue
 * type other than BOOK and a listener that does not report being in a group. The listener also
 * supplies the current download, and bindView reports that download's cursor position back to it.
 * Every cell is tagged with one of two shared marker objects, so callers can tell stacked cells by
 * comparing with getStackTag.
 */
package com.nornetro.android.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.R;
import com.nornetro.android.app.callback.DataSource;
import com.nornetro.android.app.model.IssueType;
import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.utility.DownloadController;
import com.nornetro.android.app.utility.LibraryDatabaseHelper;

import java.io.File;

/**
 * Adapter Class
 * Library grid view adapter
 *
 */
public class LibraryGridAdapter extends CursorAdapter {
    // Plain item view view tag
    private static final Object plainTag = new Object();
    // Item view view tag for stacking feature
    private static final Object stackTag = new Object();

    /**
     * Used by newView for every new cell; set to null by clear.
     */
    private LayoutInflater inflater;
    // Stacking feature state flag
    private boolean stackingEnabled;
    // Listener providing the library state and the current download
    private DataSource listener;

    /**
     * Constructor
     *
     * @param context parent activity context
     * @param cursor  {@link Cursor} object
     * @param flags   flags
     */
    public LibraryGridAdapter(Context context, Cursor cursor, int flags) {
        // The cursor and flags go straight to CursorAdapter, which calls newView and bindView as
        // rows come into view.
        super(context, cursor, flags);
        // The inflater comes from the given context.
        inflater = LayoutInflater.from(context);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflate layout object
        return inflater.inflate(R.layout.grid_item, parent, false);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find item thumbnail and text container
        ImageView thumbImg = (ImageView) view.findViewById(R.id.libThumbImg);
        // Holds the status text, icons and dark backing drawn over the thumbnail.
        RelativeLayout txtContainer = (RelativeLayout) view
                .findViewById(R.id.itemInfoTextHolder);

        // Source parameters
        final String itemId = cursor.getString(cursor
                .getColumnIndexOrThrow("publicationIssueID"));
        final String publicationId = cursor.getString(cursor
                .getColumnIndexOrThrow("publicationID"));
        // The stacking count is keyed on this cursor name, while the stacked thumbnails are looked
        // up by the item's own getPbnName.
        final String publicationName = cursor
                .getString(cursor
                        .getColumnIndexOrThrow("publicationName"));

        LibraryDatabaseHelper dataHelper = AppHelper.getInstance()
                .getDatabaseHelper();

        // Hide deleted marker
        final ImageView deletedImg = (ImageView) view.findViewById(R.id.setDeleted);
        // Reset on every bind because a recycled view can still show the marker from an earlier
        // row.
        deletedImg.setVisibility(View.GONE);

        // Get item from database
        final LibraryItem item = dataHelper.getItemByIssueId(itemId);

        // When no item matches the issue id, nothing else is bound and the recycled view keeps
        // whatever the previous row left.
        if (item != null) {
            // Image thumbnail file path
            final String thumbName = item.getThumbnailPath();
            LinearLayout progressHolder = (LinearLayout) view.findViewById(R.id.progressHolder);
            // The download progress bar is detached from its holder rather than hidden, so later
            // binds of the same view find null here and skip the removal.
            ProgressBar progressbar = (ProgressBar) progressHolder.findViewById(R.id.dlProgressBar);
            if (progressbar != null) {
                progressHolder.removeView(progressbar);
            }
            // Hide download image progress
            progressHolder.setVisibility(View.GONE);

            File imgFile = null;
            // pubCount and isEmpty start as a single, ungrouped item; isEmpty changes only when a
            // listener is set.
            int pubCount = 1;
            Boolean isEmpty = false;
            // Create file object for thumbnail file
            imgFile = new File(thumbName);

            // Counts stored issues sharing the cursor row's publication name; a value above 1 is
            // one of the stacking conditions.
            pubCount = dataHelper.countByPublicationName(publicationName);
            if (listener != null) {
                // While the listener reports being in a group, cells are drawn plain even when
                // several issues share a name.
                isEmpty = listener.isInGroup();
            }

            // Check pile up and assign view holder appropriately
            if (stackingEnabled) {
                // Check whether current view is having more than one item having same publication name. And
                // if success, stack thumbnails
                if (pubCount > 1 && item.getIssueType() != IssueType.BOOK && isEmpty == false) {
                    // The stack tag marks the cell as stacked; callers compare a view's tag with
                    // getStackTag.
                    view.setTag(stackTag);
                    thumbImg.setVisibility(View.GONE);

                    RelativeLayout stackContainer = (RelativeLayout) view
                            .findViewById(R.id.stackImages);
                    stackContainer.setVisibility(View.VISIBLE);
                    // Decode main image
                    if (imgFile.exists()) {
                        // The single thumbnail is still decoded even though it is hidden in this
                        // branch.
                        thumbImg.setImageBitmap(BitmapFactory.decodeFile(imgFile
                                .getAbsolutePath()));
                    } else {
                        thumbImg.setImageResource(R.drawable.default_lib_thumb);
                    }
                    // With exactly two issues the first stack slot is hidden, the second slot
                    // shows ordinal 2 of the name and the third shows this cell's own thumbnail.
                    if (pubCount == 2) {
                        // getItemByPublicationNameAt takes a 1-based ordinal, judging by the calls with 2
                        // and 3 here.
                        ImageView stackImg = (ImageView) view
                                .findViewById(R.id.stackImgFirst);
                        stackImg.setVisibility(View.GONE);
                        // Get second content thumbnail
                        final LibraryItem secondItem = dataHelper.getItemByPublicationNameAt(
                                item.getPbnName(), 2);
                        // secondItem is used without a null check, relying on the count above to
                        // mean an issue exists at ordinal 2.
                        final String secThumbName = secondItem.getThumbnailPath();
                        File secImgFile = new File(secThumbName);

                        // If the second thumbnail file is missing, the middle slot shows the
                        // default thumbnail.
                        if (secImgFile.exists()) {
                            Bitmap secBitmap = BitmapFactory.decodeFile(secImgFile
                                    .getAbsolutePath());
                            final ImageView secImgStack = (ImageView) view
                                    .findViewById(R.id.stackImgSecond);
                            secImgStack.setImageBitmap(secBitmap);
                        } else {
                            ((ImageView) view.findViewById(R.id.stackImgSecond)).setImageResource(R.drawable.default_lib_thumb);
                        }

                        // The third slot shows this cell's own thumbnail file, decoded again at
                        // full size.
                        Bitmap thiBitmap = BitmapFactory.decodeFile(imgFile
                                .getAbsolutePath());
                        final ImageView thirdImgStack = (ImageView) view
                                .findViewById(R.id.stackImgThird);
                        thirdImgStack.setImageBitmap(thiBitmap);
                    } else {
                        // Get second content thumbnail
                        final LibraryItem secondItem = dataHelper.getItemByPublicationNameAt(
                                item.getPbnName(), 2);
                        // With three or more issues, ordinals 2 and 3 fill the second and third
                        // slots, so issues past the third appear only in the count badge.
                        final String secThumbName = secondItem.getThumbnailPath();
                        File secImgFile = new File(secThumbName);

                        // Third content thumbnail
                        final LibraryItem thirdItem = dataHelper.getItemByPublicationNameAt(
                                item.getPbnName(), 3);
                        final String thiThumbName = thirdItem.getThumbnailPath();
                        File thiImgFile = new File(thiThumbName);

                        ImageView firstImgStack = (ImageView) view
                                .findViewById(R.id.stackImgFirst);
                        // Made visible again because a recycled view may have hidden this slot in
                        // the two-issue case.
                        firstImgStack.setVisibility(View.VISIBLE);
                        firstImgStack.setImageBitmap(BitmapFactory.decodeFile(imgFile
                                .getAbsolutePath()));

                        if (secImgFile.exists()) {
                            Bitmap secBitmap = BitmapFactory.decodeFile(secImgFile
                                    .getAbsolutePath());
                            final ImageView secImgStack = (ImageView) view
                                    .findViewById(R.id.stackImgSecond);
                            secImgStack.setImageBitmap(secBitmap);
                        } else {
                            ((ImageView) view.findViewById(R.id.stackImgSecond)).setImageResource(R.drawable.default_lib_thumb);
                        }
                        if (thiImgFile.exists()) {
                            Bitmap thiBitmap = BitmapFactory.decodeFile(thiImgFile
                                    .getAbsolutePath());
                            final ImageView thirdImgStack = (ImageView) view
                                    .findViewById(R.id.stackImgThird);
                            thirdImgStack.setImageBitmap(thiBitmap);
                        } else {
                            ((ImageView) view.findViewById(R.id.stackImgThird)).setImageResource(R.drawable.default_lib_thumb);
                        }
                    }
                } else {
                    // The plain branch undoes any stacked layout a recycled view may carry.
                    view.setTag(plainTag);
                    thumbImg.setVisibility(View.VISIBLE);
                    RelativeLayout stackContainer = (RelativeLayout) view
                            .findViewById(R.id.stackImages);
                    stackContainer.setVisibility(View.GONE);
                }

            } else {
                // With stacking off, every cell is plain regardless of how many issues share its
                // name.
                view.setTag(plainTag);
                thumbImg.setVisibility(View.VISIBLE);
                RelativeLayout stackContainer = (RelativeLayout) view
                        .findViewById(R.id.stackImages);
                stackContainer.setVisibility(View.GONE);
            }

            // Repeats the stacking test so the badge and overlay match the layout chosen above;
            // with stacking on, three issues of a non-book type and no group, the badge shows 3
            // and the status switch is skipped.
            if (pubCount > 1 && item.getIssueType() != IssueType.BOOK && isEmpty == false
                    && stackingEnabled) {

                TextView groupCount = (TextView) view
                        .findViewById(R.id.groupNumber);
                groupCount.setText(String.valueOf(pubCount));
                groupCount.setVisibility(View.VISIBLE);

                // A stacked cell also skips the status switch below; its status icons are hidden
                // with the text container, and the new marker is hidden here.
                txtContainer.setVisibility(View.GONE);
                view.findViewById(R.id.newThumb).setVisibility(View.GONE);

            } else {
                TextView groupCount = (TextView) view
                        .findViewById(R.id.groupNumber);
                // Hidden for plain cells so a recycled stacked view does not keep showing a count.
                groupCount.setVisibility(View.GONE);

                // Hide visual cues
                view.findViewById(R.id.newThumb).setVisibility(View.GONE);
                // Both cues are reset first; only DOWNLOADEDNEW turns the new marker back on and
                // only the extracting case turns the extracting icon back on.
                view.findViewById(R.id.extractingIcon).setVisibility(View.GONE);

                // The code here determines the status of the issue from the database in order to
                // add the new elements appropriately.

                switch (item.getStatus()) {
                    // Issue not downloaded
                    case PENDING:
                        // Display download status text and icon if the file is not yet downloaded.
                        txtContainer
                                .setBackgroundColor(0xcc151515);
                        // The backing colour set above is an ARGB int: alpha 0xcc leaves the
                        // overlay mostly opaque over a near-black tone.
                        txtContainer.setVisibility(View.VISIBLE);
                        TextView issueStatus = (TextView) view
                                .findViewById(R.id.itemStatusText);
                        issueStatus.setText(R.string.itemDownload);
                        issueStatus.setVisibility(View.VISIBLE);
                        view.findViewById(R.id.downloadIcon).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.resumeIcon).setVisibility(View.GONE);

                        if (imgFile.exists()) {
                            // Decode thumbnail at half resolution
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // inSampleSize 2 makes BitmapFactory decode every second pixel in each
                            // direction, a quarter of the full pixel count; cells with an overlay
                            // use this, while new and old downloads decode at full size.
                            options.inSampleSize = 2;
                            thumbImg.setImageBitmap(BitmapFactory.decodeFile(
                                    imgFile.getAbsolutePath(), options));
                        } else {
                            thumbImg.setImageResource(R.drawable.default_lib_thumb);
                        }
                        break;
                    // Issue downloading in progress
                    case DOWNLOADING:

                        // Show the extracting state for the item being extracted, otherwise
                        // show the download progress.
                        if (AppHelper.sExtracting
                                && itemId.equals(AppHelper.sExtractingItemId)) {
                            if (itemId.equals(AppHelper.sExtractingItemId)) {
                                view.findViewById(R.id.resumeIcon).setVisibility(View.GONE);
                                view.findViewById(R.id.downloadIcon).setVisibility(View.GONE);
                                TextView statusText = (TextView) view
                                        .findViewById(R.id.itemStatusText);
                                ProgressBar progressBar = (ProgressBar) progressHolder
                                        .findViewById(R.id.dprogressBar);
                                // While extracting, the progress bar inside the holder is hidden
                                // and the secondary text reads Extracting, with the extracting
                                // icon shown in its place.
                                progressBar.setVisibility(View.GONE);
                                ((TextView) progressHolder
                                        .findViewById(R.id.progressSecondary)).setText("Extracting");
                                progressHolder
                                        .findViewById(R.id.extractingIcon).setVisibility(View.VISIBLE);
                                statusText.setVisibility(View.GONE);
                                // The holder is shown again here after being hidden at the start
                                // of the bind.
                                progressHolder.setVisibility(View.VISIBLE);
                            }
                        } else {
                            view.findViewById(R.id.resumeIcon).setVisibility(View.GONE);
                            // Status text view
                            TextView downloadStatus = (TextView) view
                                    .findViewById(R.id.itemStatusText);
                            // Show the text container and hide the download icon
                            txtContainer
                                    .setBackgroundColor(0xcc151515);
                            txtContainer.setVisibility(View.VISIBLE);
                            view.findViewById(R.id.downloadIcon).setVisibility(View.GONE);

                            // Get the content marked as current download
                            DownloadController current = null;
                            // Without a listener there is no current download, so no position is
                            // reported.
                            if (listener != null) {
                                current = listener.getCurrentIssue();
                            }

                            // If a valid current download issue exists and its item id is the same
                            // as the item id currently being displayed, pass its position to the
                            // listener
                            if (current != null
                                    && current.getSource().getItemId().equals(itemId)) {
                                if (listener != null) {
                                    // Reports the cursor row of the active download to the
                                    // listener; it fires each time this cell is bound, so the
                                    // callback follows bind order.
                                    listener.selectPosition(cursor
                                            .getPosition());

                                }
                            }
                            // Hide status text
                            downloadStatus.setVisibility(View.GONE);
                            // Show progress
                            progressHolder.setVisibility(View.VISIBLE);
                        }
                        // The thumbnail is set whichever of the two downloading branches ran.
                        if (imgFile.exists()) {
                            // Decode thumbnail at half resolution
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            thumbImg.setImageBitmap(BitmapFactory.decodeFile(
                                    imgFile.getAbsolutePath(), options));
                        } else {
                            thumbImg.setImageResource(R.drawable.default_lib_thumb);
                        }
                        break;
                    case DOWNLOADEDNEW:

                        // Mark the downloaded item as new
                        TextView startText = (TextView) view
                                .findViewById(R.id.itemStatusText);
                        // A new download shows the new marker without an overlay; its status text
                        // is set although its container is hidden.
                        view.findViewById(R.id.newThumb).setVisibility(View.VISIBLE);
                        // Hide the status text container
                        txtContainer
                                .setBackgroundColor(0xcc151515);
                        txtContainer.setVisibility(View.GONE);
                        startText.setText(R.string.itemNew);
                        if (imgFile.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(imgFile
                                    .getAbsolutePath());
                            thumbImg.setImageBitmap(bitmap);
                        } else {
                            thumbImg.setImageResource(R.drawable.default_lib_thumb);
                        }
                        break;
                    case DOWNLOADRESUME:
                        // Display resume
                        txtContainer
                                .setBackgroundColor(0xcc151515);
                        txtContainer.setVisibility(View.VISIBLE);
                        TextView resumeStatus = (TextView) view.findViewById(R.id.itemStatusText);
                        resumeStatus.setText("Resume");
                        resumeStatus.setVisibility(View.VISIBLE);
                        // Resume states swap the download icon for the resume icon.
                        view.findViewById(R.id.resumeIcon).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.downloadIcon).setVisibility(View.GONE);
                        if (imgFile.exists()) {
                            // Decode thumbnail at half resolution
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            thumbImg.setImageBitmap(BitmapFactory.decodeFile(
                                    imgFile.getAbsolutePath(), options));
                        } else {
                            thumbImg.setImageResource(R.drawable.default_lib_thumb);
                        }
                        break;
                    case DOWNLOADPENDING:
                        // Display pending download text on thumbnail background
                        txtContainer
                                .setBackgroundColor(0xcc151515);
                        txtContainer.setVisibility(View.VISIBLE);
                        TextView pendingStatus = (TextView) view
                                .findViewById(R.id.itemStatusText);
                        pendingStatus.setText(R.string.pending_download);
                        pendingStatus.setVisibility(View.VISIBLE);
                        // Pending download shows the download icon with the pending text from a
                        // string resource.
                        view.findViewById(R.id.downloadIcon).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.resumeIcon).setVisibility(View.GONE);
                        if (imgFile.exists()) {
                            // Decode thumbnail at half resolution
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            thumbImg.setImageBitmap(BitmapFactory.decodeFile(
                                    imgFile.getAbsolutePath(), options));
                        } else {
                            thumbImg.setImageResource(R.drawable.default_lib_thumb);
                        }
                        break;
                    case DOWNLOADPENDINGRESUME:
                        // Display resume/pending
                        txtContainer
                                .setBackgroundColor(0xcc151515);
                        txtContainer.setVisibility(View.VISIBLE);
                        TextView respendStatus = (TextView) view.findViewById(R.id.itemStatusText);
                        respendStatus.setText("Resume/Pending");
                        respendStatus.setVisibility(View.VISIBLE);
                        view.findViewById(R.id.resumeIcon).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.downloadIcon).setVisibility(View.GONE);
                        if (imgFile.exists()) {
                            // Decode thumbnail at half resolution
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            thumbImg.setImageBitmap(BitmapFactory.decodeFile(
                                    imgFile.getAbsolutePath(), options));
                        } else {
                            thumbImg.setImageResource(R.drawable.default_lib_thumb);
                        }
                        break;
                    case DOWNLOADEDOLD:
                        TextView oldStatus = (TextView) view
                                .findViewById(R.id.itemStatusText);
                        // An old download clears the status text and hides the overlay, leaving
                        // only the full-size thumbnail.
                        oldStatus.setText("");
                        // Clear status text and hide its container
                        txtContainer
                                .setBackgroundColor(0xcc151515);
                        txtContainer.setVisibility(View.GONE);
                        if (imgFile.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            thumbImg.setImageBitmap(bitmap);
                        } else {
                            thumbImg.setImageResource(R.drawable.default_lib_thumb);
                        }
                        break;

                }

            }
        }

    }

    /**
     * Enables or disables stacking feature
     *
     * @param stackingEnabled
     */
    public void setStackingEnabled(boolean stackingEnabled) {
        // Read only in bindView, so cells already bound keep their layout until they are bound
        // again.
        this.stackingEnabled = stackingEnabled;
    }

    /**
     * @return stack tag
     */
    public Object getStackTag() {
        // The tag object is static and shared by all instances, so a view's tag is compared by
        // reference to find stacked cells.
        return stackTag;
    }


    /**
     * @param listener the listener to set
     */
    public void setListener(DataSource listener) {
        // May be null; bindView then treats the grid as ungrouped and reports no download
        // position.
        this.listener = listener;
    }

    /**
     * Clear the inflater and listener assignments
     */
    public void clear() {
        // newView needs the inflater, so call this only once the grid no longer creates cells.
        inflater = null;
        listener = null;
    }
}
