/*
 * Shows the user's library as a grid fed by a CursorLoader over the library content provider, and
 * lets the user filter, sort, group by publication, download, open and delete issues. Filter and
 * sort choices live in fields. buildQueryArgs seeds them from default SharedPreferences and turns
 * them into SQL WHERE and ORDER BY strings kept in queryArgs; applyQuery or restartLoader pushes
 * them to the loader, and onPause writes the fields back. Download progress arrives either as
 * IssueDownloadListener calls or as numbered results in onResult. Each one finds the item's row in
 * the adapter cursor by publicationIssueID before changing that grid cell in place. Deletions run
 * in background AsyncTasks that remove files, update the database and report to UserService, then
 * start a PendingSyncTask. A static instance, the static clearing flag and the AppHelper
 * singleton's selected items, request counter and current issue are shared with other code.
 */
package com.nornetro.android.app.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.R;
import com.nornetro.android.app.callback.BundleCallback;
import com.nornetro.android.app.callback.DataSource;
import com.nornetro.android.app.callback.FilterListener;
import com.nornetro.android.app.callback.IssueDownloadListener;
import com.nornetro.android.app.callback.SortListener;
import com.nornetro.android.app.callback.VisibilityListener;
import com.nornetro.android.app.download.NetworkCheckTask;
import com.nornetro.android.app.download.PendingSyncTask;
import com.nornetro.android.app.loader.ServiceStatus;
import com.nornetro.android.app.loader.UserService;
import com.nornetro.android.app.model.IssueType;
import com.nornetro.android.app.model.ItemStatus;
import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.service.DownloaderService;
import com.nornetro.android.app.ui.adapter.LibraryGridAdapter;
import com.nornetro.android.app.utility.AppUtils;
import com.nornetro.android.app.utility.DatabaseProvider;
import com.nornetro.android.app.utility.DownloadController;
import com.nornetro.android.app.utility.LibraryDatabaseHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 *         My Library Fragment
 *
 */
public class LibraryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, BundleCallback,
        IssueDownloadListener, DataSource, FilterListener, SortListener, VisibilityListener {


    /**
     * Holds the most recently constructed fragment. The constructor stores itself here, and the
     * download callbacks look it up through getInstance to decide whether a grid is visible, so a
     * newer instance replaces the one they see.
     */
    private static LibraryFragment instance;

    public static void setInstance(LibraryFragment instance) {
        LibraryFragment.instance = instance;
    }

    public static LibraryFragment getInstance() {
        return instance;
    }

    /**
     * Background sync task. Every start site first checks that the previous task is null or
     * finished (onResume also accepts cancelled), so a new one never starts while another is
     * pending or running.
     */
    private PendingSyncTask loadTask;

    private GridView libraryGrid;
    private LibraryGridAdapter adapter;
    private AlertDialog alertDialog;
    /**
     * Items chosen in edit mode. The list normally comes from AppHelper.getSelectedItems, but
     * countDeletableItems and clearOldItems replace it with a fresh database result, so it is not
     * always the shared list.
     */
    private ArrayList<LibraryItem> selectedItems;

    /**
     * Counter shared through AppHelper.getRequestCounter. It is reset to -1 whenever a query is
     * applied or a view is created, and set by selectPosition.
     */
    private AtomicInteger progressState;
    private DownloadController downloader;
    /**
     * Only loader id handled by onCreateLoader. It is final with a constant initializer, so it can
     * serve as a switch case label there.
     */
    private final int loaderId = 1;
    /**
     * Current WHERE and ORDERBY arguments for the loader. buildQueryArgs builds them and
     * applyQuery patches them, so each key keeps its value between queries until it is
     * overwritten.
     */
    private Bundle queryArgs;
    /**
     * Sort index 0-5 as mapped in orderByClause. The two publication-name sorts, 0 and 1, also
     * turn on stacking in the adapter.
     */
    private int sortBy;
    /**
     * Issue type filter: 0 means none, and 1 to 3 map to IssueType ordinals in typeFilterValue.
     */
    private int filterType;
    /**
     * Year filter index: 0 means none, 1 is the present year, 2 the year before, and so on, as
     * decoded by yearFilterValue.
     */
    private int filterYear;
    /**
     * Month filter 1-12, zero-padded for the SQL; 0 means no month filter.
     */
    private int filterMonth;
    /**
     * Day-of-month filter, 0 meaning none; whereClause formats it with two digits.
     */
    private int filterDay;
    /**
     * Publication name that applyFilter passes to whereClause as the publication filter.
     */
    private String publicationFilter;
    /**
     * When true, buildQueryArgs overwrites the day, month and year filters with today's date and
     * saves them.
     */
    private boolean filterToday;
    /**
     * Publication name of the open group. buildQueryArgs uses it as the publication filter and
     * exitGroup clears it.
     */
    private String groupName;
    /**
     * Item chosen for opening. loadDocuments stores it here because onShow takes no arguments and
     * reads it later.
     */
    private LibraryItem selectedItem;
    /**
     * In edit mode, clicks toggle selection instead of opening or downloading. The flag is
     * persisted under LIBRARY_EDIT_MODE.
     */
    private boolean editMode;
    /**
     * Tag that marks a grid cell as a publication stack. It is taken from the adapter in
     * onCreateView and replaced by onItemChanged, and clicks and long clicks compare view tags
     * against it.
     */
    private Object groupTag;
    /**
     * True while one publication's issues are listed. It makes onCreateLoader pick CONTENT_URI
     * over FRONTPAGE_URI and stops a stack click from entering a group again.
     */
    private boolean inGroup;

    /**
     * Registers itself as the static instance at construction, before any view exists, and starts
     * outside any group.
     */
    public LibraryFragment() {
        setInstance(this);
        inGroup = false;
    }

    /**
     * Builds the cursor loader from the WHERE and ORDERBY strings in args; either may be null,
     * meaning no selection or the provider's default order. Any id other than loaderId returns a
     * null loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        String orderBy = null;
        switch (id) {
            case loaderId:
                if (args != null) {
                    orderBy = args.getString("ORDERBY");
                }
                String where = null;
                if (args != null) {
                    where = args.getString("WHERE");
                }
                // Inside a group the full content table is queried; at the top level the
                // front-page URI is used instead.
                if (inGroup) {
                    cursorLoader = new CursorLoader(getActivity(), DatabaseProvider.CONTENT_URI, null, where, null, orderBy);
                } else {
                    cursorLoader = new CursorLoader(getActivity(), DatabaseProvider.FRONTPAGE_URI, null, where, null, orderBy);
                }
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hands the new cursor to the adapter. swapCursor does not close the old one, which stays
        // owned by the loader.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor reference when the loader resets, so the grid stops reading
        // from a cursor that is about to be closed.
        adapter.swapCursor(null);
    }

    /**
     * An empty string leaves the stored value untouched, while null or any non-empty string
     * replaces it. For example, applySort passes "" as the filter so the current WHERE survives,
     * and a null filter from whereClause clears it. The method is synchronized, so concurrent
     * callers patch queryArgs one at a time. The loader is restarted only while the fragment is
     * attached.
     */
    public synchronized void applyQuery(String filter, String sort) {
        if (filter == null || filter.length() > 0) {
            queryArgs.putString("WHERE", filter);
        }
        if (sort == null || sort.length() > 0) {
            queryArgs.putString("ORDERBY", sort);
        }
        // Resets the shared counter for the new result set.
        progressState.set(-1);
        if (isAdded()) {
            getLoaderManager().restartLoader(loaderId, queryArgs, this);
        }
    }

    /**
     * Reloads every filter and sort field from default SharedPreferences, with sort defaulting to
     * 5 (insertion date, newest first), and returns a fresh bundle. adapter must already exist
     * because this toggles its stacking. onCreateView and exitGroup both call it.
     */
    private Bundle buildQueryArgs() {
        Bundle args = new Bundle();

        sortBy = AppUtils.getIntPref(getActivity(), "sortBySelection", 5);
        filterType = AppUtils.getIntPref(getActivity(), "filter_type_selection", 0);
        filterYear = AppUtils.getIntPref(getActivity(), "filter_year_selection", 0);
        filterMonth = AppUtils.getIntPref(getActivity(), "filter_month_selection", 0);
        filterDay = AppUtils.getIntPref(getActivity(), "filter_day", 0);
        filterToday = AppUtils.getBooleanPref(getActivity(), "filter_today", false);

        // Lights the filter button when any stored filter is set; whereClause later sets the icon
        // again from the final values.
        if (filterType != 0 || filterYear != 0 || filterMonth != 0 || filterDay != 0) {
            ((MainActivity) getActivity()).setMenuIcon(R.id.filter_button, R.drawable.filter_button_pressed);
        }

        // Stacking is only on for the two publication-name sorts, 0 and 1.
        if (sortBy == 0 || sortBy == 1) {
            adapter.setStackingEnabled(true);
        } else {
            adapter.setStackingEnabled(false);
        }
        String where = "", order = "";

        // With filter_today on, the stored day and month are replaced by today's. Each is written
        // back only when it differs. Calendar.MONTH is zero-based, hence the +1.
        if (filterToday) {
            Calendar mCalendar = Calendar.getInstance();
            int fMonth = mCalendar.get(Calendar.MONTH) + 1;
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);
            int year = mCalendar.get(Calendar.YEAR);

            SharedPreferences mPerf = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = mPerf.edit();

            if (filterDay != day) {
                filterDay = day;
                editor.putInt("filter_day", filterDay);
                editor.apply();
            }

            if (filterMonth != fMonth) {
                filterMonth = fMonth;
                editor.putInt("filter_month_selection", filterMonth);
                editor.apply();
            }

            // Converts the saved year index back into the calendar year it stands for (null for
            // no year filter), so it can be compared with the current year.
            String yearValue = yearFilterValue(filterYear);

            // yearSpan(year, year) is 1, which is the index yearFilterValue maps to the present
            // year. So a stale year index, or none at all, becomes the current year.
            if (!String.valueOf(year).equals(yearValue)) {
                filterYear = yearSpan(year, year);
                editor.putInt("filter_year_selection", filterYear);
                editor.apply();
            }
        }

        order = orderByClause(sortBy);

        where = whereClause(filterType, filterYear, filterMonth, groupName, filterDay);

        // Both keys are set even when WHERE is null, so applyQuery later edits a complete pair.
        args.putString("ORDERBY", order);
        args.putString("WHERE", where);

        return args;
    }

    /**
     * Maps the sort index to an ORDER BY column and direction. 0 and 1 sort by publication name, 2
     * and 3 by issue date, and 4 and 5 by insertion date, each ascending then descending. Any
     * other value falls back to insertion date descending, like 5.
     */
    private String orderByClause(int criteria) {
        String order;

        switch (criteria) {
            case 0:
                order = "publicationName ASC";
                break;
            case 1:
                order = "publicationName DESC";
                break;
            case 2:
                order = "publicationIssueDate ASC";
                break;
            case 3:
                order = "publicationIssueDate DESC";
                break;
            case 4:
                order = "libraryInsertedDate ASC";
                break;
            case 5:
                order = "libraryInsertedDate DESC";
                break;
            default:
                order = "libraryInsertedDate DESC";
                break;
        }

        return order;
    }

    /**
     * Returns null when no filter and no publication are set. Otherwise it joins the set clauses
     * with AND in the fixed order type, year, month, day, publication. Example: fType 0, fYear 0,
     * fMonth 3, fDay 7 and no publication give strftime('%m',publicationIssueDate) = '03' AND
     * strftime('%d', publicationIssueDate) = '07'. It also switches the filter button icon,
     * skipping that when no activity is attached.
     */
    private String whereClause(int fType, int fYear, int fMonth, String publication, int fDay) {
        String projectionClause = null;
        MainActivity mainActivity = (MainActivity) getActivity();

        if (fType == 0 && fYear == 0 && fMonth == 0 && publication == null && fDay == 0) {
            // No filter active
            if (mainActivity != null) {
                mainActivity.setMenuIcon(R.id.filter_button, R.drawable.filter_button);
            }
        } else {
            if (mainActivity != null) {
                mainActivity.setMenuIcon(R.id.filter_button, R.drawable.filter_button_pressed);
            }
            String type = typeFilterValue(fType);
            String year = yearFilterValue(fYear);
            String month = monthFilterValue(fMonth);
            String day = null;


            // Two-digit pattern, so day 7 becomes "07", matching the zero-padded text SQLite
            // strftime returns.
            DecimalFormat formatter = new DecimalFormat("00");

            if (fDay != 0) {
                day = formatter.format(fDay);
            }

            // List of strings that hold 5 filters
            String[] filterOptions = new String[5];

            //Selected type filter option
            filterOptions[0] = (type == null ? null : "type = '" + type + "'");

            //Selected year filter option
            filterOptions[1] = (year == null ? null : "strftime('%Y',publicationIssueDate) = '" + year + "'");

            //Selected month filter option
            filterOptions[2] = (month == null ? null : "strftime('%m',publicationIssueDate) = '" + month + "'");

            //Selected day filter option
            filterOptions[3] = (day == null ? null : "strftime('%d', publicationIssueDate) = " + "'" + day + "'");

            //Selected magazine filter option, double quotes escaped for SQL
            filterOptions[4] = (publication == null ? null : " publicationName = \"" + publication.replace("\"", "\"\"") + "\"");

            String projectionQuery = "";

            // Appends only the options that are set; the first one found gets no leading AND, so
            // gaps in the array never leave a dangling AND.
            for (String filterOption : filterOptions) {
                if (filterOption != null) {
                    projectionQuery += (projectionQuery.length() > 0 ? " AND " + filterOption : filterOption);
                }
            }

            return projectionQuery;
        }
        return projectionClause;
    }

    /**
     * Counts the years from start to end inclusive; for example start 3 and end 5 give 3, and
     * equal arguments give 1.
     */
    private int yearSpan(int start, int end) {
        return end - start + 1;
    }

    /**
     * Rebuilds the selectable years on each call. The array has presentYear - 1969 slots, slot 0
     * stays null, and slot i holds presentYear - i + 1, so slot 1 is the present year and the last
     * slot is 1971. Index 0, or an index past the end, yields null, which whereClause treats as no
     * year filter. Example: index 3 gives the year two before the present.
     */
    private String yearFilterValue(int fYear) {
        String year = null;
        Calendar mCalendar = Calendar.getInstance();
        int presentYear = mCalendar.get(Calendar.YEAR);
        String[] years = new String[presentYear - 1969];

        if (fYear != 0) {
            for (int i = 1; i < presentYear - 1969; i++) {
                years[i] = String.valueOf(presentYear - i + 1);
            }
            if (fYear < years.length) {
                year = years[fYear];
            }
        }
        return year;
    }

    /**
     * 0 means no month filter and gives null. Any other value is zero-padded to two digits, so 3
     * gives "03" and 11 gives "11".
     */
    private String monthFilterValue(int fMonth) {
        String monthValue;
        DecimalFormat formatter = new DecimalFormat("00");
        switch (fMonth) {
            case 0:
                monthValue = null;
                break;
            default:
                monthValue = formatter.format(fMonth);
                break;
        }
        return monthValue;
    }

    /**
     * Maps 1, 2 and 3 to the ordinal of BOOK, PERIODIC and NEWSPAPER as a string for the type
     * column. 0 or any other value gives null, meaning no type filter.
     */
    private String typeFilterValue(int fType) {
        String type = null;
        switch (fType) {
            case 1:
                type = "" + IssueType.BOOK.ordinal();
                break;
            case 2:
                type = "" + IssueType.PERIODIC.ordinal();
                break;
            case 3:
                type = "" + IssueType.NEWSPAPER.ordinal();
                break;
        }

        return type;
    }

    /**
     * Starts a PendingSyncTask only when none exists or the last one has finished, so calls made
     * while one is pending or running do nothing.
     */
    public void startLoadTask() {
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new PendingSyncTask(this.getActivity(), (MainActivity) getActivity(), this);
            loadTask.execute();
        }
    }

    /**
     * The order of steps matters. The adapter must exist before buildQueryArgs, which toggles its
     * stacking, and queryArgs must be built before initLoader uses it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        // Shared counter from AppHelper, reset to -1 so no position carries over into this view.
        progressState = AppHelper.getInstance().getRequestCounter();
        progressState.set(-1);
        // has pending downloads ?
        if (DownloaderService.running && getActivity() != null) {
            AppHelper.sExtractingItemId = AppUtils.getStringPref(getActivity(), "ITEM_ID_EXTRACTING", null);
            AppHelper.sExtracting = AppUtils.getBooleanPref(getActivity(), "IS_EXTRACTING", false);
        }

        // Re-attaches to an issue download held by AppHelper, so its listener callbacks reach this
        // fragment.
        downloader = AppHelper.getInstance().getCurrentIssue();

        // if there's a download running or resume reset listener
        if (downloader != null) {
            downloader.setListener(this);
        }

        libraryGrid = (GridView) view.findViewById(R.id.library_grid);
        adapter = new LibraryGridAdapter(getActivity(), null, 0);
        adapter.setListener(this);
        libraryGrid.setAdapter(adapter);
        // Initial stack tag; onItemChanged may replace it later.
        groupTag = adapter.getStackTag();
        editMode = AppUtils.getBooleanPref(getActivity(), "LIBRARY_EDIT_MODE", false);

        queryArgs = buildQueryArgs();
        // Sends an intent to the running service carrying a receiver that the activity attaches to
        // this fragment.
        if (DownloaderService.running && getActivity() != null) {
            Intent intent = new Intent(getActivity(), DownloaderService.class);
            intent.putExtra("receiver", ((MainActivity) getActivity()).attachReceiver(this));
            getActivity().startService(intent);
        }
        libraryGrid.setOnItemClickListener(this);
        libraryGrid.setOnItemLongClickListener(this);
        // If a loader with this id already exists, initLoader reuses it and ignores the new args.
        // restartLoader is used elsewhere when new args must take effect.
        getLoaderManager().initLoader(loaderId, queryArgs, this);

        // Edit-mode selections are kept in the selected items list from AppHelper. Any items still held
        // there when the view is created are deleted right away by the next call.
        if (selectedItems == null) {
            selectedItems = AppHelper.getInstance().getSelectedItems();
        }
        clearLibraryItems(selectedItems);
        // Keeps the fragment instance across configuration changes, so fields such as loadTask,
        // selectedItems and the filter values survive.
        setRetainInstance(true);

        return view;
    }

    /**
     * Raised while a bulk delete runs in the background; onResume skips its auto-clean and sync
     * while it is true. It is static, so it applies across fragment instances.
     */
    public static boolean clearing = false;

    /**
     * Maps the clear-library choice to a cutoff of 3, 7, 30 or 90 days back for choices 2 to 5,
     * and 1 day for any other value. It formats the cutoff as yyyy-MM-dd and asks the database for
     * items published before it. As a side effect it replaces selectedItems with that result, and
     * it returns 0 when the helper returns null.
     */
    public int countDeletableItems(int choice) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        int dayOffset = -1;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        if (choice == 2) {
            dayOffset = -3;
        } else if (choice == 3) {
            dayOffset = -7;
        } else if (choice == 4) {
            dayOffset = -30;
        } else if (choice == 5) {
            dayOffset = -90;
        }

        // Example: choice 3 moves the calendar 7 days back; DAY_OF_YEAR arithmetic rolls over
        // month and year boundaries.
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        String strDate = sdf.format(cal.getTime());

        selectedItems = AppHelper.getInstance().getDatabaseHelper().getItemsPublishedBefore(strDate);

        int size = 0;
        if (selectedItems != null) {
            size = selectedItems.size();
        }
        return size;
    }

    /**
     * Runs the same cutoff query as countDeletableItems and passes the result to
     * clearLibraryItems, which deletes files, database rows and server entries in the background.
     * A null result deletes nothing.
     */
    public void clearOldItems(int choice) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        int dayOffset = -1;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        if (choice == 2) {
            dayOffset = -3;
        } else if (choice == 3) {
            dayOffset = -7;
        } else if (choice == 4) {
            dayOffset = -30;
        } else if (choice == 5) {
            dayOffset = -90;
        }

        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        String strDate = sdf.format(cal.getTime());

        selectedItems = AppHelper.getInstance().getDatabaseHelper().getItemsPublishedBefore(strDate);

        if (selectedItems != null) {
            Log.e("DELETE SIZE", "" + selectedItems.size());
            clearLibraryItems(selectedItems);
        }
    }

    /**
     * Does nothing while the download service runs or a bulk clear is in progress. Otherwise the
     * clear_library preference picks an auto-clean age; it is stored as a string and defaults to
     * "-1". When the age is positive and old items exist, they are cleared; a sync starts here
     * only when nothing was cleared. A non-numeric preference makes Integer.valueOf throw
     * NumberFormatException.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!DownloaderService.running && !clearing) {
            int clearLibraryChoice = Integer.valueOf(AppUtils.getStringPref(getActivity(), "clear_library", "-1"));
            if (clearLibraryChoice > 0) {
                // countDeletableItems queries the database here and again on the next line, and
                // each call resets selectedItems to its result.
                Log.e("deletable items", "" + countDeletableItems(clearLibraryChoice));
                if (countDeletableItems(clearLibraryChoice) > 0) {
                    clearOldItems(clearLibraryChoice);
                } else {
                    if (isVisible()) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            if (loadTask == null) {
                                loadTask = new PendingSyncTask(this.getActivity(), (MainActivity) getActivity(), this);
                                loadTask.execute();
                            } else {
                                // A new sync starts only if the fragment is visible, the activity
                                // is not finishing, and the previous task is absent, finished or
                                // cancelled.
                                if (loadTask.getStatus() == AsyncTask.Status.FINISHED || loadTask.isCancelled()) {
                                    loadTask = new PendingSyncTask(this.getActivity(), (MainActivity) getActivity(), this);
                                    loadTask.execute();
                                }
                            }
                        }
                    }
                }
            } else {
                if (isVisible()) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if (loadTask == null) {
                            loadTask = new PendingSyncTask(this.getActivity(), (MainActivity) getActivity(), this);
                            loadTask.execute();
                        } else {
                            if (loadTask.getStatus() == AsyncTask.Status.FINISHED || loadTask.isCancelled()) {
                                loadTask = new PendingSyncTask(this.getActivity(), (MainActivity) getActivity(), this);
                                loadTask.execute();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Writes every filter, sort and edit-mode field back to default preferences, so buildQueryArgs
     * can reload them. The listener setters only change fields, so this is where their choices get
     * persisted. An open alert dialog is dismissed, and any failure there is only printed.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences mPerf = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = mPerf.edit();
        editor.putInt("filter_type_selection", filterType);
        editor.putInt("filter_year_selection", filterYear);
        editor.putInt("filter_month_selection", filterMonth);
        editor.putInt("filter_day", filterDay);
        editor.putInt("sortBySelection", sortBy);
        editor.putBoolean("LIBRARY_EDIT_MODE", editMode);
        editor.putBoolean("filter_today", filterToday);
        editor.apply();

        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the WHERE from the current filter fields with publicationFilter as the publication.
     * It passes "" as the sort so the stored ORDERBY is kept.
     */
    public void applyFilter() {
        String where;
        where = whereClause(filterType, filterYear, filterMonth, publicationFilter, filterDay);
        applyQuery(where, "");
    }

    /**
     * Applies sortBy with "" as the filter so the current WHERE is kept; stacking follows the same
     * 0/1 rule as buildQueryArgs.
     */
    public void applySort() {
        String order = orderByClause(sortBy);
        if (sortBy == 0 || sortBy == 1) {
            adapter.setStackingEnabled(true);
        } else {
            adapter.setStackingEnabled(false);
        }
        applyQuery("", order);
    }

    /**
     * Returns true in every case, so the long press is consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        switch (parent.getId()) {
            case R.id.library_grid:
                showDeleteDialog(view, position);
                break;
        }
        return true;
    }

    /**
     * Looks up the row under the long-pressed cell and offers deletion; a stack cell only shows a
     * toast. While the download service runs, an item being downloaded gets a dialog saying it
     * cannot be deleted, and a queued item's OK also removes it from the service queue. Every
     * other case gets the plain delete dialog, including any item while the service is stopped.
     */
    private void showDeleteDialog(View view, final int position) {
        GridView parentView = (GridView) view.getParent();

        // getItem on a cursor adapter moves the shared cursor to this position and returns it, so
        // the column is read right away.
        Cursor c = (Cursor) parentView.getAdapter().getItem(position);
        String issueId = c.getString(c.getColumnIndexOrThrow("publicationIssueID"));

        final LibraryItem libraryItem = AppHelper.getInstance().getDatabaseHelper().getItemByIssueId(issueId);

        // If you attempt a long click on a group item show a toast
        if (view.getTag() != null && view.getTag().equals(groupTag)) {
            Toast.makeText(getActivity(), "GROUP ITem", Toast.LENGTH_LONG).show();
        } else {
            if (DownloaderService.running) {
                switch (libraryItem.getStatus()) {
                    case DOWNLOADING:
                        final Dialog dialog = new Dialog(getActivity(), R.style.cust_dialog);
                        dialog.setContentView(R.layout.dialog_delete);
                        dialog.setTitle("PaperShelf");
                        // Not cancelable, so only the two buttons close the dialog.
                        dialog.setCancelable(false);

                        TextView infoText = (TextView) dialog.findViewById(R.id.dialog_info_text);
                        infoText.setText(getActivity().getResources().getString(R.string.cannot_delete));
                        RelativeLayout ok = (RelativeLayout) dialog.findViewById(R.id.dialog_ok_button);
                        RelativeLayout cancel = (RelativeLayout) dialog.findViewById(R.id.dialog_cancel_button);

                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                        // Returns so the general delete dialog below is not shown as well.
                        return;
                    case DOWNLOADPENDING:
                    case DOWNLOADPENDINGRESUME:

                        final Dialog bDelete = new Dialog(getActivity(), R.style.cust_dialog);
                        bDelete.setContentView(R.layout.dialog_delete);
                        bDelete.setTitle("PaperShelf");
                        bDelete.setCancelable(false);
                        RelativeLayout bOk = (RelativeLayout) bDelete.findViewById(R.id.dialog_ok_button);
                        RelativeLayout bCancel = (RelativeLayout) bDelete.findViewById(R.id.dialog_cancel_button);

                        bOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // true makes deleteItem also send the service a remove command for
                                // this item.
                                deleteItem(libraryItem, true);
                                bDelete.dismiss();
                            }
                        });

                        bCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bDelete.dismiss();
                            }
                        });
                        bDelete.show();
                        return;
                }
            }

            final Dialog dDelete = new Dialog(getActivity(), R.style.cust_dialog);
            dDelete.setContentView(R.layout.dialog_delete);
            dDelete.setTitle("PaperShelf");
            dDelete.setCancelable(false);
            RelativeLayout dOk = (RelativeLayout) dDelete.findViewById(R.id.dialog_ok_button);
            RelativeLayout dCancel = (RelativeLayout) dDelete.findViewById(R.id.dialog_cancel_button);

            dOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false skips the service remove command; files, database row and server entry
                    // are still handled.
                    deleteItem(libraryItem, false);
                    dDelete.dismiss();
                }
            });

            dCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dDelete.dismiss();
                }
            });

            dDelete.show();
        }
    }

    //Deletes item from library
    private void deleteItem(LibraryItem item, final boolean isPending) {
        (new AsyncTask() {
            // The item and fragment arrive as execute parameters and are kept here for
            // onPostExecute.
            private LibraryItem libraryItem;
            private LibraryFragment fragment;

            @Override
            protected Object doInBackground(Object[] params) {
                libraryItem = (LibraryItem) params[0];
                fragment = (LibraryFragment) params[1];
                removeItemFiles(libraryItem, false);
                if (isPending) {
                    Intent intent = new Intent(getActivity(), DownloaderService.class);
                    intent.putExtra("command", "remove");
                    intent.putExtra("item_key", libraryItem.getItemId());
                    getActivity().startService(intent);
                }
                UserService userService = new UserService(null);
                ServiceStatus status = new ServiceStatus();
                userService.denyIssue(Integer.parseInt(libraryItem.getItemId()), status);

                return status;
            }

            @Override
            protected void onPostExecute(Object o) {
                handleDeleteStatus((ServiceStatus) o);
            }

            // Only a CODE_OK status deletes the database row and triggers a sync. On a null or
            // other status the files are already gone, but the row remains with status PENDING.
            // The sync uses the thread pool executor and starts only if no earlier task is pending
            // or running.
            protected void handleDeleteStatus(ServiceStatus status) {
                super.onPostExecute(status);
                if (status != null && status.getCode() == ServiceStatus.CODE_OK) {
                    AppHelper.getInstance().getDatabaseHelper().deleteItem(libraryItem);
                    if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                        loadTask = new PendingSyncTask(LibraryFragment.this.getActivity(), (MainActivity) LibraryFragment.this.getActivity(), fragment);
                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item, this);
    }

    /**
     * remove files for LibraryItem newspaper
     *
     * @param item    issue item from library
     * @param pdfOnly remove *.pdf files only
     */
    private void removeItemFiles(LibraryItem item, final boolean pdfOnly) {

        // A null item is skipped entirely, including the status update at the end.
        if (item != null) {
            // remove rar ?
            File f = new File(item.getFilePath("rar"));
            if (f.exists()) {
                f.delete();
            }

            // remove zip ?
            f = new File(item.getFilePath("zip"));
            if (f.exists()) {
                f.delete();
            }

            // remove folder directory
            f = new File(item.getDirectory());
            if (f.exists() && f.isDirectory()) {
                // all files, or only pdf files when pdfOnly is set
                File[] files = f.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // Lower-cases with the default locale, so both .PDF and .pdf match; with
                        // pdfOnly false every entry is accepted.
                        return !pdfOnly || filename.toLowerCase(Locale.getDefault()).endsWith(".pdf");
                    }
                });

                // delete the matching files
                for (File file : files) {
                    file.delete();
                }
            }

            // Runs for any non-null item, even if no file existed. The row goes back to PENDING,
            // which handleItemClick answers by queueing a download.
            AppHelper.getInstance().getDatabaseHelper().updateStatus(item, ItemStatus.PENDING);
        }
    }

    /**
     * Handles clicks from the library grid only; other adapter views are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e("GRID", "test");
        switch (parent.getId()) {
            case R.id.library_grid:
                handleItemClick(view, position);
                break;
        }
    }

    /**
     * Resolves the clicked row to a LibraryItem by publicationIssueID; if the database has no such
     * item, the click does nothing. In edit mode the click toggles selection. Otherwise a stack
     * cell opens the publication group, and an ordinary item is handled by its status. A
     * downloading item is cancelled and a queued one removed from the queue. A pending or
     * resumable item is queued for download, and a downloaded one is opened.
     */
    private void handleItemClick(View v, int position) {
        GridView parent = (GridView) v.getParent();
        Cursor c = (Cursor) parent.getAdapter().getItem(position);
        String issueId = c.getString(c.getColumnIndexOrThrow("publicationIssueID"));
        String pubName = c.getString(c.getColumnIndexOrThrow("publicationName"));
        final LibraryItem item = AppHelper.getInstance().getDatabaseHelper().getItemByIssueId(issueId);
        final MainActivity activity = (MainActivity) getActivity();

        if (item != null) {
            ItemStatus status = item.getStatus();
            // only select/deselect items in edit mode
            if (editMode) {
                if (selectedItems == null) {
                    selectedItems = AppHelper.getInstance().getSelectedItems();
                }
                boolean itemSelected = false;
                int selectedItemId = 0;

                // Checking if item is already selected
                for (int i = 0; i < selectedItems.size(); i++) {
                    // If item is found in the selected items then deselect the item
                    if (selectedItems.get(i).getItemId().equals(item.getItemId())) {
                        selectedItemId = i;
                        itemSelected = true;
                        break;
                    }
                }

                // Select the item if it was not selected yet, otherwise deselect it
                if (!itemSelected) {
                    selectedItems.add(item);
                    item.setSelected(true);
                    Log.e("LibraryFragment", "item added");
                    itemSelected = true;
                } else {
                    item.setSelected(false);
                    selectedItems.remove(selectedItemId);
                    Log.e("LibraryFragment", "item removed");
                    itemSelected = false;
                }

                if (itemSelected) {
                    // Shows or hides the setDeleted marker on the clicked cell, found through
                    // getItemView, to reflect the new selection state.
                    ImageView view = (ImageView) getItemView(position, (GridView) getView().findViewById(R.id.library_grid)).findViewById(R.id.setDeleted);
                    view.setVisibility(View.VISIBLE);
                } else {
                    ImageView view = (ImageView) getItemView(position, (GridView) getView().findViewById(R.id.library_grid)).findViewById(R.id.setDeleted);
                    view.setVisibility(View.GONE);
                }
            } else {
                // if tag equals item will navigate to issue grouping
                if (v.getTag().equals(groupTag) && !inGroup) {
                    inGroup = true;
                    Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.in_from_right);
                    libraryGrid.startAnimation(slideIn);
                    groupName = pubName;
                    activity.hideMenuItems();
                    activity.onMessage("");
                    activity.setNavigationIconRes(R.drawable.back_button);
                    applyQuery(whereClause(filterType, filterYear, filterMonth, pubName, filterDay), "");
                } else {
                    switch (status) {
                        case DOWNLOADING:
                            Intent intent = new Intent(getActivity(), DownloaderService.class);
                            intent.putExtra("command", "cancel");
                            intent.putExtra("item_key", item.getItemId());
                            // A receiver is attached only when the service is not yet running;
                            // otherwise the intent just carries the command.
                            if (!DownloaderService.running) {
                                intent.putExtra("receiver", ((MainActivity) getActivity()).attachReceiver(this));
                            }
                            getActivity().startService(intent);
                            return;
                        case DOWNLOADPENDING:
                        case DOWNLOADPENDINGRESUME:
                            Intent intentRemove = new Intent(getActivity(), DownloaderService.class);
                            intentRemove.putExtra("command", "remove");
                            intentRemove.putExtra("item_key", item.getItemId());
                            getActivity().startService(intentRemove);
                            return;
                        case PENDING:
                        case DOWNLOADRESUME:
                            Intent download = new Intent(getActivity(), DownloaderService.class);
                            download.putExtra("command", "add");
                            download.putExtra("item_key", item.getItemId());
                            Log.e("mItemKey", item.getItemId());
                            if (!DownloaderService.running) {
                                download.putExtra("receiver", ((MainActivity) getActivity()).attachReceiver(this));
                            } else {
                                Log.e("SERVICE", "SERVICE IS RUNNING");
                            }
                            getActivity().startService(download);
                            return;
                        case DOWNLOADEDNEW:
                            // A newly downloaded issue is marked old when first opened. applyQuery
                            // with two empty strings reruns the current query unchanged, so the
                            // grid redraws its status.
                            AppHelper.getInstance().getDatabaseHelper().updateStatus(item, ItemStatus.DOWNLOADEDOLD);
                            this.applyQuery("", "");
                            loadDocuments(item);
                            break;
                        case DOWNLOADEDOLD:
                            loadDocuments(item);
                            break;
                    }
                }
            }
        }
    }

    // Loading pdf document
    private void loadDocuments(LibraryItem item) {
        // Stores the item for onShow and starts a NetworkCheckTask with this fragment as its
        // listener.
        selectedItem = item;
        NetworkCheckTask networkTask = new NetworkCheckTask(this);
        // While the service runs, the task goes to the thread pool executor instead of the default
        // serial executor that execute uses.
        if (DownloaderService.running) {
            networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            networkTask.execute();
        }
    }

    @Override
    public void onShow() {
        // With more than one local file, a list dialog lets the user choose; otherwise index 0
        // opens directly. The list gets an extra "Cancel" entry at index listLocalFiles().size(),
        // which openPdf ignores. For example, with two files Cancel is index 2.
        final LibraryItem item = selectedItem;
        if (item != null) {
            if (item.listLocalFiles().size() > 1) {
                // GET DOCUMENT NAME
                final ArrayList<String> fileNames = new ArrayList<String>();
                fileNames.addAll(item.listLocalFiles());
                fileNames.add("Cancel");

                // CREATE ALERT DIALOG FRAGMENT
                ListDialogFragment dialogFragment = ListDialogFragment.newInstance(fileNames, "Select document", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openPdf(item, which);
                    }
                });

                // SHOW DIALOG
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                // Removes any earlier dialog with the same tag in the same transaction, so only
                // one chooser is shown.
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                dialogFragment.show(ft, "dialog");

            } else {
                // With zero files, index 0 equals the size, so openPdf skips it just like the
                // Cancel entry.
                openPdf(item, 0);

            }
        }
    }

    /**
     * Opens the file at index in PDFViewerActivity, unless index is the Cancel position or the
     * file name ends with .epub. The item id, file name and title go as extras, and a failure to
     * start the activity is only printed.
     */
    private void openPdf(LibraryItem item, int index) {
        if (index != item.listLocalFiles().size() && !item.listLocalFiles().get(index).endsWith(".epub")) {
            try {
                Intent intent = new Intent(getActivity(), PDFViewerActivity.class);
                intent.putExtra("READPOINT_PUB_ISSUE_ID", item.getItemId());
                intent.putExtra("READPOINT_ISSUE_FILENAME", item.listLocalFiles().get(index));
                intent.putExtra("READPOINT_PUB_ISSUE_NAME", item.getTitle());
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a non-cancelable error dialog with a fixed Greek message; its OK finishes the whole
     * activity. The dialog is kept in alertDialog so onPause can dismiss it.
     */
    @Override
    public void onHide() {
        // PROVIDE ALERT BUILDER
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Πρόβλημα");
        builder.setCancelable(false);

        // ADD MESSAGE
        builder.setMessage("Λυπούμαστε για την αναστάτωση. Παρουσιάστηκε κάποιο πρόβλημα." + "Παρακαλώ δοκιμάστε αργότερα.\n" + "Για περισσότερες πληροφορίες καλέστε στο 210 000 0000");

        // ADD BUTTON
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onIssueOpened(DownloadController controller) {

    }

    /**
     * Marks the item DOWNLOADEDNEW and clears AppHelper's current issue, whether or not anything
     * is visible. Grid work happens only when the static instance is visible. The cell is found by
     * scanning the adapter cursor for a matching publicationIssueID. If the cursor is null or
     * empty, itemPosition stays -1 and the && stops before c.getCount.
     */
    @Override
    public void onDownloadComplete(DownloadController controller, LibraryItem item) {
        AppHelper.getInstance().getDatabaseHelper().updateStatus(item, ItemStatus.DOWNLOADEDNEW);
        final LibraryFragment fragment = LibraryFragment.getInstance();
        AppHelper.getInstance().setCurrentIssue(null);
        if (fragment != null && fragment.isVisible()) {
            fragment.downloader = null;
            Cursor c = adapter.getCursor();
            int itemPosition = -1;
            if (c != null && c.moveToFirst()) {
                do {
                    if (item.getItemId().equals(c.getString(c.getColumnIndexOrThrow("publicationIssueID")))) {
                        itemPosition = c.getPosition();
                        break;
                    }
                } while (c.moveToNext());
            }
            if (itemPosition > -1 && itemPosition < c.getCount()) {
                hideProgress(itemPosition);
                updateItemThumbnail(itemPosition, item);
            }
        }
    }

    /**
     * Sets the cell's thumbnail to the item's thumbnail file decoded as a bitmap, or to the
     * default drawable when the file is missing. It then shows the new marker and hides the info
     * text. Off-screen cells are skipped because getItemView returns null for them.
     */
    private void updateItemThumbnail(int itemPosition, LibraryItem item) {
        final LibraryFragment fragment = LibraryFragment.getInstance();
        if (fragment != null && fragment.isVisible()) {
            GridView parentView = (GridView) fragment.getView().findViewById(R.id.library_grid);
            if (parentView != null) {
                View gridItemView = getItemView(itemPosition, parentView);

                if (gridItemView != null) {
                    String thumbnailPath = item.getThumbnailPath();
                    File thumbnailFile = new File(thumbnailPath);
                    if (thumbnailFile.exists()) {
                        ((ImageView) gridItemView.findViewById(R.id.libThumbImg)).setImageBitmap(BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath()));
                    } else {
                        ((ImageView) gridItemView.findViewById(R.id.libThumbImg)).setImageResource(R.drawable.default_lib_thumb);
                    }
                    gridItemView.findViewById(R.id.newThumb).setVisibility(View.VISIBLE);

                    RelativeLayout itemInfo = (RelativeLayout) gridItemView.findViewById(R.id.itemInfoTextHolder);
                    itemInfo.setVisibility(View.GONE);

                }
            }
        }
    }

    @Override
    public void onIssueLinkClicked(DownloadController controller, String link) {

    }

    /**
     * Uses the same cursor scan as the download callbacks, then sets the visible cell's status
     * text to "Resume". Rows missing from the current cursor, or off-screen, are left alone.
     * onResult calls it for code 200.
     */
    public void setResumeStatus(LibraryItem libraryItem) {
        final LibraryFragment fragment = LibraryFragment.getInstance();
        if (fragment != null && fragment.isVisible()) {
            Cursor c = adapter.getCursor();
            int itemPosition = -1;
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        if (libraryItem.getItemId().equals(c.getString(c.getColumnIndexOrThrow("publicationIssueID")))) {
                            itemPosition = c.getPosition();
                            break;
                        }
                    } while (c.moveToNext());
                }

                if (itemPosition > -1 && itemPosition < c.getCount()) {
                    GridView parentView = (GridView) fragment.getView().findViewById(R.id.library_grid);
                    if (parentView != null) {
                        View gridItemView = getItemView(itemPosition, parentView);
                        if (gridItemView != null) {
                            TextView txt = (TextView) gridItemView.findViewById(R.id.itemStatusText);
                            if (txt != null) {
                                txt.setText("Resume");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same scan and checks as setResumeStatus, with the label "Resume/Pending"; onResult calls it
     * for code 190.
     */
    public void setResumePendingStatus(LibraryItem libraryItem) {
        final LibraryFragment fragment = LibraryFragment.getInstance();
        if (fragment != null && fragment.isVisible()) {
            Cursor c = adapter.getCursor();
            int itemPosition = -1;
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        if (libraryItem.getItemId().equals(c.getString(c.getColumnIndexOrThrow("publicationIssueID")))) {
                            itemPosition = c.getPosition();
                            break;
                        }
                    } while (c.moveToNext());
                }

                if (itemPosition > -1 && itemPosition < c.getCount()) {
                    GridView parentView = (GridView) fragment.getView().findViewById(R.id.library_grid);
                    if (parentView != null) {
                        View gridItemView = getItemView(itemPosition, parentView);
                        if (gridItemView != null) {
                            TextView txt = (TextView) gridItemView.findViewById(R.id.itemStatusText);
                            if (txt != null) {
                                txt.setText("Resume/Pending");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the pending-download string on the item's cell; onResult calls it for code 170, after
     * its queue toast.
     */
    public void setPendingDownloadStatus(LibraryItem libraryItem) {
        final LibraryFragment fragment = LibraryFragment.getInstance();
        if (fragment != null && fragment.isVisible()) {
            Cursor c = adapter.getCursor();
            int itemPosition = -1;
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        if (libraryItem.getItemId().equals(c.getString(c.getColumnIndexOrThrow("publicationIssueID")))) {
                            itemPosition = c.getPosition();
                            break;
                        }
                    } while (c.moveToNext());
                }

                if (itemPosition > -1 && itemPosition < c.getCount()) {
                    GridView parentView = (GridView) fragment.getView().findViewById(R.id.library_grid);
                    if (parentView != null) {
                        View gridItemView = getItemView(itemPosition, parentView);
                        if (gridItemView != null) {
                            TextView txt = (TextView) gridItemView.findViewById(R.id.itemStatusText);
                            if (txt != null) {
                                txt.setText(getActivity().getResources().getString(R.string.pending_download));

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the download label back on the item's cell; onResult calls it for code 180, after the
     * removed-from-queue toast.
     */
    public void setDownloadStatus(LibraryItem libraryItem) {
        final LibraryFragment fragment = LibraryFragment.getInstance();
        if (fragment != null && fragment.isVisible()) {
            Cursor c = adapter.getCursor();
            int itemPosition = -1;
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        if (libraryItem.getItemId().equals(c.getString(c.getColumnIndexOrThrow("publicationIssueID")))) {
                            itemPosition = c.getPosition();
                            break;
                        }
                    } while (c.moveToNext());
                }

                if (itemPosition > -1 && itemPosition < c.getCount()) {
                    GridView parentView = (GridView) fragment.getView().findViewById(R.id.library_grid);
                    if (parentView != null) {
                        View gridItemView = getItemView(itemPosition, parentView);
                        if (gridItemView != null) {
                            TextView txt = (TextView) gridItemView.findViewById(R.id.itemStatusText);
                            if (txt != null) {
                                txt.setText(getActivity().getResources().getString(R.string.itemDownload));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the item DOWNLOADING in the database, then, if the instance is visible, switches its
     * cell to a progress display. From onResult, pageNr carries MAX_PROGRESS.
     */
    @Override
    public void onDownloadStarted(DownloadController controller, int pageNr, float percentage, LibraryItem item) {

        AppHelper.getInstance().getDatabaseHelper().updateStatus(item, ItemStatus.DOWNLOADING);
        final LibraryFragment fragment = LibraryFragment.getInstance();
        if (fragment != null && fragment.isVisible()) {
            Cursor c = adapter.getCursor();
            int itemPosition = -1;
            if (c != null && c.moveToFirst()) {
                do {
                    if (item.getItemId().equals(c.getString(c.getColumnIndexOrThrow("publicationIssueID")))) {
                        itemPosition = c.getPosition();
                        break;
                    }
                } while (c.moveToNext());
            }
            if (itemPosition > -1 && itemPosition < c.getCount()) {
                updateProgressView(itemPosition, pageNr, percentage);
            }
        }
    }

    /**
     * Only updates the cell's progress; the database status stays as onDownloadStarted set it.
     */
    @Override
    public void onDownloadProgress(DownloadController controller, float percentage, LibraryItem item) {
        final LibraryFragment fragment = LibraryFragment.getInstance();
        if (fragment != null && fragment.isVisible()) {
            Cursor c = adapter.getCursor();
            int itemPosition = -1;
            if (c != null && c.moveToFirst()) {
                do {
                    if (item.getItemId().equals(c.getString(c.getColumnIndexOrThrow("publicationIssueID")))) {
                        itemPosition = c.getPosition();
                        break;
                    }
                } while (c.moveToNext());
            }
            if (itemPosition > -1 && itemPosition < c.getCount()) {
                setProgressValue(percentage, itemPosition);
            }
        }
    }

    /**
     * Swaps the progress bar for the Extracting text and icon. It reads this fragment's own view
     * and checks getView for null before looking up the grid.
     */
    @Override
    public void onExtractStarted(DownloadController controller, LibraryItem item) {
        final LibraryFragment fragment = LibraryFragment.getInstance();
        if (fragment != null && fragment.isVisible()) {
            Cursor c = adapter.getCursor();
            int itemPosition = -1;
            if (c != null && c.moveToFirst()) {
                do {
                    if (item.getItemId().equals(c.getString(c.getColumnIndexOrThrow("publicationIssueID")))) {
                        itemPosition = c.getPosition();
                        break;
                    }
                } while (c.moveToNext());
            }
            if (itemPosition > -1 && itemPosition < c.getCount() && getView() != null) {
                GridView parentView = (GridView) getView().findViewById(R.id.library_grid);
                if (parentView != null) {
                    View gridItemView = getItemView(itemPosition, parentView);
                    if (gridItemView != null) {
                        LinearLayout progressHolder = (LinearLayout) gridItemView.findViewById(R.id.progressHolder);
                        ProgressBar mBar = (ProgressBar) progressHolder.findViewById(R.id.dprogressBar);
                        mBar.setVisibility(View.GONE);
                        TextView progressText = ((TextView) progressHolder.findViewById(R.id.progressSecondary));
                        progressText.setText("Extracting");
                        ImageView extractingIcon = ((ImageView) progressHolder.findViewById(R.id.extractingIcon));
                        extractingIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * A cancelled download becomes DOWNLOADRESUME, so a later click queues it again with the add
     * command. The visible cell loses its progress and shows the resume icon and text.
     */
    @Override
    public void onDownloadCancelled(DownloadController controller, LibraryItem item) {

        AppHelper.getInstance().getDatabaseHelper().updateStatus(item, ItemStatus.DOWNLOADRESUME);
        final LibraryFragment fragment = LibraryFragment.getInstance();
        if (fragment != null && fragment.isVisible()) {
            fragment.downloader = null;
            Cursor c = adapter.getCursor();
            int itemPosition = -1;
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        if (item.getItemId().equals(c.getString(c.getColumnIndexOrThrow("publicationIssueID")))) {
                            itemPosition = c.getPosition();
                            break;
                        }
                    } while (c.moveToNext());
                }

                if (itemPosition > -1 && itemPosition < c.getCount()) {
                    Log.e("REMOVEDPROGRESS", "" + itemPosition);
                    hideProgress(itemPosition);
                    resetItemStatus(itemPosition);
                }
            }
        }
    }

    /**
     * Also marks the item DOWNLOADRESUME, but clears the current issue only while the fragment is
     * visible. From onResult, url carries the FAIL_REASON string.
     */
    @Override
    public void onDownloadFailed(DownloadController controller, String url, LibraryItem item) {
        AppHelper.getInstance().getDatabaseHelper().updateStatus(item, ItemStatus.DOWNLOADRESUME);
        final LibraryFragment fragment = LibraryFragment.getInstance();
        if (fragment != null && fragment.isVisible()) {
            AppHelper.getInstance().setCurrentIssue(null);
            Cursor c = adapter.getCursor();
            int itemPosition = -1;
            if (c != null) {

                if (c.moveToFirst()) {
                    do {
                        if (item.getItemId().equals(c.getString(c.getColumnIndexOrThrow("publicationIssueID")))) {
                            itemPosition = c.getPosition();
                            break;
                        }
                    } while (c.moveToNext());
                }
            }

            if (itemPosition > -1 && itemPosition < c.getCount()) {
                hideProgress(itemPosition);
            }
        }
    }

    /**
     * Turns numbered results from the download service into calls to the listener methods. Codes
     * 100, 110 and 120 go to start, progress and extract; 130, 140 and 150 go to cancel, failure
     * and completion. 160 reruns the query, 170 and 180 label queue changes, and 190 and 200 set
     * resume labels. Each item code looks the item up by ITEM_KEY, and a null controller is passed
     * in every case. Codes 160 to 200 act only while visible; unknown codes are ignored.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        DownloadController controller = null;
        LibraryDatabaseHelper helper = AppHelper.getInstance().getDatabaseHelper();
        switch (resultCode) {
            case 100:
                String itemKey = resultData.getString("ITEM_KEY");
                LibraryItem item = helper.getItemByIssueId(itemKey);
                onDownloadStarted(controller, resultData.getInt("MAX_PROGRESS"), resultData.getFloat("PERCENTAGE"), item);
                break;
            case 120:
                String issueId = resultData.getString("ITEM_KEY");
                LibraryItem issue = helper.getItemByIssueId(issueId);
                onExtractStarted(controller, issue);
                break;
            case 110:
                String progressKey = resultData.getString("ITEM_KEY");
                LibraryItem progressItem = helper.getItemByIssueId(progressKey);
                onDownloadProgress(controller, resultData.getFloat("PERCENTAGE"), progressItem);
                break;
            case 130:
                String stopKey = resultData.getString("ITEM_KEY");
                LibraryItem stopItem = helper.getItemByIssueId(stopKey);
                onDownloadCancelled(controller, stopItem);
                break;
            case 140:
                String failKey = resultData.getString("ITEM_KEY");
                LibraryItem failItem = helper.getItemByIssueId(failKey);
                onDownloadFailed(null, resultData.getString("FAIL_REASON"), failItem);
                break;
            case 150:
                String doneKey = resultData.getString("ITEM_KEY");
                LibraryItem doneItem = helper.getItemByIssueId(doneKey);
                onDownloadComplete(controller, doneItem);
                break;
            case 160:
                // Reruns the current query unchanged so every status is redrawn.
                if (this.isVisible()) {
                    applyQuery("", "");
                    Toast.makeText(getActivity(), "Downloader has finished.", Toast.LENGTH_LONG).show();
                }
                break;
            case 170:
                if (this.isVisible()) {
                    String queueKey = resultData.getString("ITEM_KEY");
                    LibraryItem queueItem = helper.getItemByIssueId(queueKey);
                    if (resultData.getBoolean("SHOW_TOAST")) {
                        Toast.makeText(getActivity(), "Item added successfully to queue.", Toast.LENGTH_LONG).show();
                    }
                    setPendingDownloadStatus(queueItem);
                }
                break;
            case 180:
                if (this.isVisible()) {
                    String queueKey = resultData.getString("ITEM_KEY");
                    LibraryItem queueItem = helper.getItemByIssueId(queueKey);
                    Toast.makeText(getActivity(), "Item removed successfully from queue.", Toast.LENGTH_LONG).show();
                    setDownloadStatus(queueItem);
                }
                break;
            case 190:
                if (this.isVisible()) {
                    String queueKey = resultData.getString("ITEM_KEY");
                    LibraryItem queueItem = helper.getItemByIssueId(queueKey);
                    setResumePendingStatus(queueItem);
                }
                break;
            case 200:
                if (this.isVisible()) {
                    String queueKey = resultData.getString("ITEM_KEY");
                    LibraryItem queueItem = helper.getItemByIssueId(queueKey);
                    setResumeStatus(queueItem);
                }
        }
    }

    /**
     * Ready only while attached to an activity and visible.
     */
    @Override
    public boolean isReady() {
        return getActivity() != null && isVisible();
    }

    @Override
    public int getFilterType() {
        return filterType;
    }

    @Override
    public int getFilterMonth() {
        return filterMonth;
    }

    @Override
    public int getFilterYear() {
        return filterYear;
    }

    /**
     * The filter setters only store the index: applyFilter must run to requery, and onPause
     * persists the value.
     */
    @Override
    public void setFilterType(int position) {
        this.filterType = position;
    }

    @Override
    public void setFilterMonth(int position) {
        this.filterMonth = position;
    }

    @Override
    public void setFilterYear(int position) {
        this.filterYear = position;
    }

    @Override
    public void setFilterDay(int position) {
        this.filterDay = position;
    }

    @Override
    public void setFilterToday(boolean showFilters) {
        this.filterToday = showFilters;
    }

    /**
     * Only stores the index; applySort runs the query and onPause persists it.
     */
    @Override
    public void onSortSelected(int progress) {
        this.sortBy = progress;
    }

    @Override
    public void showTitle(String text) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).onMessage(text);
        }
    }

    @Override
    public void selectPosition(int position) {
        // Writes into the counter shared through AppHelper, which applyQuery resets to -1.
        progressState.set(position);
    }

    @Override
    public void onItemChanged(Object sender, Object tag) {
        // Adopts the reported tag as the new stack marker for click and long-click checks.
        groupTag = tag;
    }

    @Override
    public boolean isInGroup() {
        return inGroup;
    }

    /**
     * Returns the download controller restored in onCreateView. The cancel and complete callbacks
     * set it to null on the visible instance.
     */
    @Override
    public DownloadController getCurrentIssue() {
        return downloader;
    }

    @Override
    public ArrayList<LibraryItem> getItems() {
        return null;
    }

    /**
     * Leaves the publication group. groupName and inGroup are cleared before buildQueryArgs and
     * restartLoader, so the rebuilt WHERE drops the publication and onCreateLoader goes back to
     * FRONTPAGE_URI. Rebuilding also re-reads every filter from preferences, replacing any
     * in-memory values that onPause has not yet saved.
     */
    public void exitGroup() {
        groupName = null;
        inGroup = false;
        Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.out_to_right);
        libraryGrid.startAnimation(slideOut);
        queryArgs = buildQueryArgs();
        MainActivity activity = (MainActivity) getActivity();
        activity.showMenuItems();
        activity.onMessage("My Library");
        activity.setNavigationIconRes(R.drawable.menu_button);
        getLoaderManager().restartLoader(loaderId, queryArgs, this);
    }

    /**
     * Shows the resume icon and the Resume text on a visible cell. A NullPointerException from a
     * missing instance, view or cell is swallowed silently.
     */
    private void resetItemStatus(int itemIndex) {
        if (itemIndex != -1) {
            try {
                View view = getItemView(itemIndex, (GridView) getInstance().getView().findViewById(R.id.library_grid));
                if (view != null) {
                    Log.e("RESETTING", "itemIndex " + itemIndex);
                    view.findViewById(R.id.resumeIcon).setVisibility(View.VISIBLE);
                    TextView statusText = (TextView) view.findViewById(R.id.itemStatusText);
                    statusText.setText("Resume");
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    Log.e("gridItemView", "NULL");
                }
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Hides the progress area of a visible cell. -1 and off-screen positions do nothing, and a
     * NullPointerException from a missing view is ignored.
     */
    private void hideProgress(int itemIndex) {
        if (itemIndex != -1) {
            try {
                LibraryFragment fragment = LibraryFragment.getInstance();
                View view = getItemView(itemIndex, (GridView) fragment.getView().findViewById(R.id.library_grid));
                if (view != null) {
                    LinearLayout progressHolder = (LinearLayout) view.findViewById(R.id.progressHolder);
                    progressHolder.setVisibility(View.GONE);
                }
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Switches a cell to determinate progress: the status text and icons are hidden and the bar is
     * shown with a max of 100. percentage is a fraction, so 0.375 shows 37 % after truncation.
     * Nothing happens unless the fragment is added and visible and the instance has a view.
     */
    private void updateProgressView(int itemIndex, int progress, float percentage) {
        LibraryFragment fragment = LibraryFragment.getInstance();
        // check if fragment is already in current viewgroup
        // don't update grid layout in background
        if (itemIndex != -1 && isAdded() && isVisible() && fragment != null && fragment.getView() != null) {

            GridView parentView = (GridView) fragment.getView().findViewById(R.id.library_grid);
            if (parentView != null) {
                View gridItemView = getItemView(itemIndex, parentView);
                if (gridItemView != null) {
                    TextView statusText = (TextView) gridItemView.findViewById(R.id.itemStatusText);
                    if (statusText != null) {
                        statusText.setVisibility(View.GONE);
                    }
                    gridItemView.findViewById(R.id.resumeIcon).setVisibility(View.GONE);
                    gridItemView.findViewById(R.id.downloadIcon).setVisibility(View.GONE);

                    LinearLayout progressHolder = (LinearLayout) gridItemView.findViewById(R.id.progressHolder);
                    progressHolder.setVisibility(View.VISIBLE);
                    ProgressBar mBar = (ProgressBar) progressHolder.findViewById(R.id.dprogressBar);
                    mBar.setVisibility(View.VISIBLE);
                    mBar.setMax(100);
                    mBar.setIndeterminate(false);
                    TextView progressText = ((TextView) progressHolder.findViewById(R.id.progressSecondary));
                    if (progressText.getVisibility() != View.VISIBLE) {
                        progressText.setVisibility(View.VISIBLE);
                    }


                    int itemProgress = (int) (percentage * 100);
                    mBar.setProgress((int) (percentage * 100));
                    progressText.setText(String.valueOf(itemProgress) + " %");
                }
            }
        }
    }

    /**
     * Maps an adapter position to its child view. GridView only has children for visible cells, so
     * positions outside first to last give null. Example: with first visible 12, position 14
     * returns child 2.
     */
    public View getItemView(int position, GridView grid) {
        final int first = grid.getFirstVisiblePosition();
        final int last = grid.getLastVisiblePosition();

        if ((position < first) || (position > last)) {
            return null;
        }
        return grid.getChildAt(position - first);

    }

    /**
     * Updates an existing progress display, switching the cell into progress mode first when the
     * holder is hidden. The text uses the raw fraction; the bar uses it clamped at 0.
     * NullPointerExceptions are printed rather than thrown.
     */
    private void setProgressValue(float fraction, int index) {
        LibraryFragment fragment = LibraryFragment.getInstance();
        if (index != -1) {
            try {
                View view = getItemView(index, (GridView) fragment.getView().findViewById(R.id.library_grid));
                if (view != null) {

                    LinearLayout progressHolder = (LinearLayout) view.findViewById(R.id.progressHolder);
                    ProgressBar mBar = (ProgressBar) progressHolder.findViewById(R.id.dprogressBar);

                    if (progressHolder.getVisibility() != View.VISIBLE) {
                        view.findViewById(R.id.resumeIcon).setVisibility(View.GONE);
                        view.findViewById(R.id.downloadIcon).setVisibility(View.GONE);
                        view.findViewById(R.id.itemStatusText).setVisibility(View.GONE);
                        progressHolder.setVisibility(View.VISIBLE);
                    }

                    TextView progressText = (TextView) progressHolder.findViewById(R.id.progressSecondary);
                    progressText.setText(String.valueOf((int) (fraction * 100)) + " %");
                    if (progressText.getVisibility() != View.VISIBLE) {
                        progressText.setVisibility(View.VISIBLE);
                    }
                    if (fraction < 0) {
                        fraction = 0;
                    }
                    if (mBar.getVisibility() != View.VISIBLE) {
                        mBar.setVisibility(View.VISIBLE);
                    }
                    mBar.setProgress((int) (fraction * 100));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public void setEditMode(boolean value) {

        // Leaving edit mode deletes every selected item in the background through
        // clearLibraryItems; entering it only sets the flag.
        editMode = value;
        // deleting items
        if (!editMode) {
            clearLibraryItems(selectedItems);
        }

    }


    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Also clears the shared selected items list, so the selection does not come back on the next view
     * creation.
     */
    public void clearSelection() {
        // The two lists are the same object when selectedItems came from AppHelper, and different
        // after countDeletableItems or clearOldItems replaced it.
        if (selectedItems != null) {
            selectedItems.clear();
            AppHelper.getInstance().getSelectedItems().clear();
        }
    }

    /**
     * Deletes items in the background behind a non-cancelable progress dialog; a null or empty
     * list returns at once with a log line. The background work iterates the fragment's
     * selectedItems field rather than the argument; every caller shown passes that same field.
     */
    private void clearLibraryItems(ArrayList<LibraryItem> selectedItems) {
        if (selectedItems == null) {
            Log.e("ITEMS SIZE", "items is null");
            return;
        } else if (selectedItems.size() == 0) {
            Log.e("ITEMS SIZE", "items is 0");
            return;
        }

        // removing file from disk
        (new AsyncTask() {
            ProgressDialog progressDialog;
            private LibraryFragment fragment;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before the background work starts, so the dialog is up
                // while items are deleted.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage("Loading...");
                progressDialog.setTitle("Clearing Library Items");
                progressDialog.show();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return deleteAll(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleClearStatus((ServiceStatus) o);
            }

            // For each item it removes the files, asks a running service to drop the item, deletes
            // the database row and calls denyIssue. status is replaced on each pass, so only the
            // last item's server result decides whether a sync follows. clearing is raised here
            // and lowered only in handleClearStatus.
            protected ServiceStatus deleteAll(Object... params) {
                ServiceStatus status = null;
                if (LibraryFragment.this.selectedItems != null && LibraryFragment.this.selectedItems.size() != 0) {
                    LibraryFragment.clearing = true;
                    // The fragment passed as the second execute parameter becomes the listener of
                    // the follow-up sync.
                    fragment = (LibraryFragment) params[1];
                    for (int i = 0; i < LibraryFragment.this.selectedItems.size(); i++) {
                        LibraryItem mItem = LibraryFragment.this.selectedItems.get(i);
                        Log.e("DELETING ITEM", mItem.getDate() + "/" + mItem.getItemId());
                        removeItemFiles(mItem, false);
                        if (DownloaderService.running) {
                            Intent intent = new Intent(getActivity(), DownloaderService.class);
                            Log.e("REMOVINGLIST", "REMOVEFROMLIST");
                            intent.putExtra("command", "remove");
                            intent.putExtra("item_key", mItem.getItemId());
                            getActivity().startService(intent);
                        }
                        AppHelper.getInstance().getDatabaseHelper().deleteItem(mItem);

                        UserService userService = new UserService(null);
                        status = new ServiceStatus();
                        userService.denyIssue(Integer.parseInt(mItem.getItemId()), status);
                    }
                }

                return status;
            }

            // Dismisses the progress dialog, lowers clearing, and on CODE_OK starts a sync if none
            // is pending or running. Finally it empties the selection so onCreateView does not
            // delete the same items again.
            protected void handleClearStatus(ServiceStatus status) {
                super.onPostExecute(status);
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                LibraryFragment.clearing = false;

                if (status != null && status.getCode() == ServiceStatus.CODE_OK) {
                    if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                        loadTask = new PendingSyncTask(LibraryFragment.this.getActivity(), (MainActivity) LibraryFragment.this.getActivity(), fragment);
                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }


                clearSelection();

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedItems, this);

    }

    /**
     * Cancels, with interruption, only a running sync; a pending or finished task is left alone.
     */
    public void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.e("CANCELLED", "CANCELLED CALLED");
            loadTask.cancel(true);
        }
    }

    /**
     * Single-choice list dialog. newInstance puts the items and listener in plain fields, and only
     * the title goes into the arguments bundle.
     */
    public static class ListDialogFragment extends DialogFragment {
        List<String> items;
        DialogInterface.OnClickListener listener;

        private static ListDialogFragment newInstance(List<String> items, String title, DialogInterface.OnClickListener listener) {
            ListDialogFragment fragment = new ListDialogFragment();
            fragment.items = items;
            fragment.listener = listener;

            Bundle extras = new Bundle();
            extras.putString("title", title);
            fragment.setArguments(extras);

            return fragment;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Each file name, plus the extra Cancel entry, is shown with the dialog_mtextview row
            // layout.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_mtextview, items);

            // HEADER
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setTitle(getArguments().getString("title"));

            // ADAPTER
            builder.setSingleChoiceItems(adapter, 0, listener);
            return builder.create();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

    }
}
