/*
 * Hosts the app's single screen: a toolbar, a navigation drawer and one content container whose
 * fragment navigate swaps according to a page key or URL. The library's filter and sort panels
 * slide over the library fragment. The filtersShown and sortShown flags route the toolbar's
 * navigation button and onBackPressed to close those panels, and the flags are saved in onPause
 * and read back in onCreate. The activity also restores a remembered login, starts a network check
 * on each resume, and shows sync and download dialogs when they are enabled. It starts the
 * downloader service with a result receiver that is kept across recreation, and it handles push
 * notification extras from both the launch intent and new intents.
 */
package com.nornetro.android.app.ui;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pushwoosh.PushManager;
import com.nornetro.android.app.AppConstants;
import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.R;
import com.nornetro.android.app.Readpoint;
import com.nornetro.android.app.callback.BundleCallback;
import com.nornetro.android.app.callback.ProgressListener;
import com.nornetro.android.app.callback.Refreshable;
import com.nornetro.android.app.callback.ToggleListener;
import com.nornetro.android.app.callback.VisibilityListener;
import com.nornetro.android.app.callback.SyncResultListener;
import com.nornetro.android.app.download.NetworkCheckTask;
import com.nornetro.android.app.notifications.PushNotificationFactory;
import com.nornetro.android.app.service.DownloadResultReceiver;
import com.nornetro.android.app.service.DownloaderService;
import com.nornetro.android.app.utility.AppUtils;
import com.nornetro.android.app.utility.LoginManager;
import com.splunk.mint.Mint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the toolbar menu, the login manager, the drawer, and the web and login
 * fragments, so their callbacks arrive here and mostly end in navigate, a dialog or a flag change.
 */
public class MainActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener,
        SyncResultListener, ToggleListener, Refreshable, VisibilityListener, ProgressListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * True while the filters panel covers the library. showFiltersFragment sets it, onBackPressed
     * clears it, and it is persisted as shouldDisplayFilters so that goto-library reopens the
     * panel after a restart.
     */
    private boolean filtersShown = false;
    /**
     * Sort counterpart of filtersShown: set by showSortFragment, cleared by onBackPressed, and
     * persisted as shouldDisplaySort.
     */
    private boolean sortShown = false;

    /**
     * Menu inflated into the toolbar; it stays null when the toolbar view is missing.
     * showMenuItems and hideMenuItems check for null, but setMenuIcon and the edit-mode helpers
     * expect it to be set.
     */
    private Menu menu;
    private DrawerLayout drawerLayout;
    private View navigationDrawer;
    /**
     * Toolbar title text, kept so that onResume can put it back into the toolbar_title view.
     */
    private CharSequence title;

    private WebViewFragment storeFragment;
    private LibraryFragment libraryFragment;
    private SettingsFragment settingsFragment;

    /**
     * Read when the splash delay ends: false there shows an error dialog that closes the activity.
     * onCreate and onShow set it true, and onHide sets it false.
     */
    private boolean startupComplete;
    /**
     * Network check started in onResume. An AsyncTask can run only once, so a finished task is
     * replaced rather than re-executed, and onPause cancels one that is still running.
     */
    private NetworkCheckTask libraryLoadTask;

    /**
     * Gates every sync and download dialog. It starts false in onCreate and changes only through
     * setDialogsEnabled.
     */
    private boolean dialogsEnabled;

    // Download service receiver
    DownloadResultReceiver downloadReceiver;

    /**
     * Splash dialog, shown only on a fresh start and dismissed when the delay posted in
     * showSplashScreen runs.
     */
    private Dialog splashDialog;
    /**
     * The single sync or download dialog on screen. Each new dialog dismisses the previous one,
     * and onPause dismisses it too.
     */
    private AlertDialog alertDialog;

    private NavigationDrawerFragment navigationDrawerFragment;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // set crash detection tracker
        Mint.disableNetworkMonitoring();
        // Crash reporting is started with network monitoring disabled, before the rest of the
        // setup runs.
        Mint.initAndStartSession(MainActivity.this, "YOUR_MINT_API_KEY");

        // A fresh start shows the splash screen, which later replays the launch intent. A
        // recreation instead restores the download receiver, so a running download keeps reporting
        // to the library.
        if (savedInstanceState == null) {
            this.showSplashScreen(this.getIntent());
        } else {
            if (savedInstanceState.containsKey("download_receiver")) {
                try {
                    // The receiver is put here by onSaveInstanceState. A value of another type
                    // raises ClassCastException, and the catch block builds a fresh receiver with
                    // the same follow-up.
                    this.downloadReceiver = savedInstanceState.getParcelable("download_receiver");

                    if (LibraryFragment.getInstance() != null) {
                        this.downloadReceiver.setListener(LibraryFragment.getInstance());

                        // The service is started again with the restored receiver only when a
                        // download is running and the library fragment is visible, so progress
                        // reaches the current listener.
                        if (DownloaderService.running) {
                            if (LibraryFragment.getInstance().isVisible()) {
                                Intent intent = new Intent(this, DownloaderService.class);
                                intent.putExtra("receiver", downloadReceiver);
                                this.startService(intent);
                            }
                        }
                    }
                } catch (ClassCastException e) {
                    // Fallback path: a new receiver on a main-thread Handler gets the same
                    // listener and service restart as the normal path.
                    downloadReceiver = new DownloadResultReceiver(new Handler());

                    if (LibraryFragment.getInstance() != null) {
                        this.downloadReceiver.setListener(LibraryFragment.getInstance());

                        if (DownloaderService.running) {
                            if (LibraryFragment.getInstance().isVisible()) {
                                Intent intent = new Intent(this, DownloaderService.class);
                                intent.putExtra("receiver", downloadReceiver);
                                this.startService(intent);
                            }
                        }
                    }
                }
            }
        }

        // A false result has already shown an error dialog or finished the activity; here it is
        // only logged, and startup continues.
        if (!this.checkPlayServices()) {
            Log.i(TAG, "No valid Google Play Services APK Found");
        }

        GoogleAnalytics.getInstance(getBaseContext()).enableAutoActivityReports(getApplication());
        ((Readpoint) this.getApplication()).getTracker(Readpoint.TrackerId.APP_TRACKER);

        // Panel flags saved in onPause; they decide whether navigate("goto-library") reopens the
        // filters or the sort panel.
        this.filtersShown = AppUtils.getBooleanPref(this, "shouldDisplayFilters", false);
        this.sortShown = AppUtils.getBooleanPref(this, "shouldDisplaySort", false);

        // initViews has to run before setUp below, because it looks up navigationDrawerFragment
        // and drawerLayout.
        this.initViews();

        // Marks startup as done, so the splash callback goes on to the launch intent instead of
        // the error dialog.
        this.startupComplete = true;

        this.navigationDrawerFragment.setUp(R.id.navigation_drawer,
                this.drawerLayout);

        this.navigationDrawer = findViewById(R.id.navigation_drawer);

        // While a panel is open or the library shows a group, the navigation button acts as back.
        // Otherwise it toggles the drawer, which initViews locks closed against swipes.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filtersShown || sortShown) {
                    onBackPressed();
                } else if (libraryFragment != null && libraryFragment.isVisible() && libraryFragment.isInGroup()) {
                    onBackPressed();
                } else {
                    if (drawerLayout.isDrawerOpen(navigationDrawer)) {
                        drawerLayout.closeDrawer(navigationDrawer);
                    } else {
                        drawerLayout.openDrawer(navigationDrawer);
                    }
                }
            }
        });

        // Dialogs stay off until a caller enables them through setDialogsEnabled.
        this.dialogsEnabled = false;

        // When remember-me is stored, logs in again with the saved credentials. The Handler is
        // created on this thread, so the callback below runs on the main thread.
        if (AppUtils.getBooleanPref(this, "READPOINT_REMEMBER", false)) {
            final LoginManager manager = AppHelper.getInstance().getLoginManager();

            String username;
            String password;

            username = AppUtils.getStringPref(this, "READPOINT_USERNAME", "");
            password = AppUtils.getStringPref(this, "READPOINT_PASSWORD", "");

            Handler.Callback loginCallback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Bundle data = msg.getData();

                    // Any result other than OK, including a missing one, takes the logged-out
                    // path.
                    String result = data.getString("result");

                    if ("OK".equals(result)) {
                        supportInvalidateOptionsMenu();

                        // STATUS_INIT is reset to the user's stored item count, and the dialog
                        // methods later add newly found items to it.
                        AppConstants.STATUS_INIT = AppHelper.getInstance().getDatabaseHelper().getItemsByUser(
                                manager.getUserId()).size();

                        navigationDrawerFragment.restoreSelectionFromUrl(true);

                        // clear_library holds the auto-delete choice as a string. The default -1
                        // and the value 0 skip deletion, and a value that is not an integer makes
                        // Integer.valueOf throw NumberFormatException inside this handler.
                        String autoDelete = AppUtils.getStringPref(MainActivity.this, "clear_library", "-1");
                        int clearLibraryChoice = Integer.valueOf(autoDelete);

                        if (clearLibraryChoice > 0) {
                            MainActivity.this.deleteItemsOlderThan(clearLibraryChoice);
                        }
                    } else {
                        supportInvalidateOptionsMenu();

                        navigationDrawerFragment.restoreSelectionFromUrl(false);
                    }

                    return true;
                }
            };

            manager.login(username, password, true, true,
                    this, new Handler(loginCallback));
        }

        // From here on, login manager events are delivered to this activity.
        AppHelper.getInstance().getLoginManager().setListener(this);

        title = getTitle();

        // Runs last; besides registering for pushes, it handles the launch intent's extras, which
        // may call navigate.
        initPushNotifications();
    }

    /**
     * Turns an auto-delete choice into a cutoff day and stores the items published before that day
     * as the app's selected items. Choices 2, 3, 4 and 5 go back 3, 7, 30 and 90 days; any other
     * value, such as 1, goes back one day. With choice 3, the calendar moves back seven days and
     * that day is formatted as yyyy-MM-dd, the form getItemsPublishedBefore receives.
     */
    public final void deleteItemsOlderThan(int choice) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int offset = -1;

        if (choice == 2) {
            offset = -3;
        } else if (choice == 3) {
            offset = -7;
        } else if (choice == 4) {
            offset = -30;
        } else if (choice == 5) {
            offset = -90;
        }

        cal.add(Calendar.DAY_OF_YEAR, offset);

        String strDate = sdf.format(cal.getTime());

        ArrayList deleteList = AppHelper.getInstance().getDatabaseHelper().getItemsPublishedBefore(strDate);

        // The list may be null. It is logged only when present and is handed to setSelectedItems
        // either way.
        if (deleteList != null) {
            Log.e("DELETE SIZE", "" + deleteList.size());
        }

        AppHelper.getInstance().setSelectedItems(deleteList);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The version and screen name are set before send, so the screen-view hit carries them;
        // dispatchLocalHits then sends any queued hits.
        Tracker tracker = ((Readpoint) getApplication()).getTracker(Readpoint.TrackerId.APP_TRACKER);

        tracker.setAppVersion("2.0");
        tracker.setScreenName("Pageshelf Activity Views");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits();

        // Starts a network check on each resume unless one is still running.
        if (this.libraryLoadTask == null) {
            this.libraryLoadTask = new NetworkCheckTask(this);
            this.libraryLoadTask.execute();
        } else if (this.libraryLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
            this.libraryLoadTask = new NetworkCheckTask(this);
            this.libraryLoadTask.execute();
        }

        // Restores the stored title and clears the downloading notification with id 2, which
        // onPause posts. Both happen only when the title view exists.
        if (findViewById(R.id.toolbar_title) != null) {
            ((TextView) findViewById(R.id.toolbar_title)).setText(title);
            ((NotificationManager) getSystemService
                    (Context.NOTIFICATION_SERVICE)).cancel(2);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop for analytics activity reporting.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A network check that is still running is cancelled; onResume starts a new one.
        if (this.libraryLoadTask != null) {
            if (this.libraryLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                this.libraryLoadTask.cancel(true);
            }
        }

        // Dismissed here so the dialog's window does not outlive the visible activity. Any dismiss
        // failure is printed and ignored.
        if (this.alertDialog != null) {
            if (this.alertDialog.isShowing()) {
                try {
                    this.alertDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Persists the panel flags that onCreate reads back.
        SharedPreferences.Editor editor;
        editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("shouldDisplayFilters", this.filtersShown);
        editor.putBoolean("shouldDisplaySort", this.sortShown);
        editor.apply();

        // While a download runs, posts notification id 2 so the user can see it in the background.
        // onResume cancels the same id.
        if (DownloaderService.running) {
            NotificationCompat.Builder builder;

            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher_1)
                    .setContentTitle("Pageshelf")
                    .setContentText("Pageshelf is downloading documents.");

            Notification notification = builder.build();

            NotificationManager notificationManager;

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(2, notification);
        }
    }

    /**
     * Initializes the base views
     */
    private void initViews() {
        // The drawer fragment comes from the layout, so it already exists when onCreate calls
        // setUp on it.
        this.navigationDrawerFragment = (NavigationDrawerFragment)
                this.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar_main);

        // The menu and the edit-mode item are set up only when the toolbar is found.
        // refreshEditModeItem below relies on the menu set here.
        if (this.toolbar != null) {
            this.toolbar.inflateMenu(R.menu.main_menu);
            this.menu = this.toolbar.getMenu();
            this.toolbar.setNavigationIcon(R.drawable.menu_button);
            this.toolbar.setOnMenuItemClickListener(this);
            this.loadEditModeItem();
        }

        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        // Locked closed so the drawer opens only through the toolbar's navigation button.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        this.refreshEditModeItem();
    }

    /**
     * Sets the delete item from the saved LIBRARY_EDIT_MODE flag: Done with the pressed icon when
     * the flag is on, Delete with the normal icon otherwise. It has the same outcome as
     * loadEditModeItem, but reads the flag through AppUtils on the application context.
     */
    private void refreshEditModeItem() {
        MenuItem editItem;

        editItem = menu.findItem(R.id.delete_buton);

        boolean editMode = AppUtils.getBooleanPref(getApplicationContext(), "LIBRARY_EDIT_MODE", false);

        if (editMode) {
            editItem.setTitle("Done");
            editItem.setIcon(R.drawable.delete_mode_pressed);
        } else {
            editItem.setTitle("Delete");
            editItem.setIcon(R.drawable.delete_mode);
        }
    }

    /**
     * Shows splash screen
     *
     * @param intent the intent to handle once the splash screen is closed
     */
    private void showSplashScreen(final Intent intent) {
        // The dialog cannot be cancelled, so it stays up until onSplashFinished dismisses it.
        this.splashDialog = new Dialog(this, R.style.splashscreen);
        this.splashDialog.setContentView(R.layout.dialog_splashscreen);
        this.splashDialog.setCancelable(false);
        this.splashDialog.show();

        // The Handler is created on the main thread, so onSplashFinished runs there after 5000 ms
        // with the intent captured here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.onSplashFinished(intent);
            }
        }, 5000);
    }

    /**
     * Callback method when splash screen is closed
     *
     * @param intent the intent to handle once the splash screen is closed
     */
    private void onSplashFinished(Intent intent) {
        // Dismiss errors are printed and ignored, so the checks below still run.
        if (this.splashDialog != null) {
            try {
                this.splashDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If onHide has cleared startupComplete, shows a dialog that cannot be cancelled and whose
        // only button finishes the activity. Otherwise the launch intent is replayed through
        // onNewIntent so its extras are handled.
        if (!this.startupComplete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Πρόβλημα");
            builder.setCancelable(false);
            builder.setMessage("Λυπούμαστε για την αναστάτωση. Παρουσιάστηκε κάποιο πρόβλημα." +
                    "Παρακαλώ δοκιμάστε αργότερα.\n" +
                    "Για περισσότερες πληροφορίες καλέστε στο 210 555 0100");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            });

            builder.create().show();
        } else if (intent != null) {
            this.onNewIntent(intent);
        }
    }

    /**
     * Swaps the navigation icon to its pressed variant, and setNavigationIconNormal restores
     * menu_button. Both do nothing when there is no toolbar.
     */
    @Override
    public void setNavigationIconPressed() {
        if (this.toolbar != null) {
            this.toolbar.setNavigationIcon(R.drawable.menu_button_pressed);
        }
    }

    @Override
    public void setNavigationIconNormal() {
        if (this.toolbar != null) {
            this.toolbar.setNavigationIcon(R.drawable.menu_button);
        }
    }

    /**
     * Routes a page key or URL to a fragment in the container and records it as
     * READPOINT_CURRENT_URL. Paths starting with / and URLs starting with http both go to the
     * store web view, and goto-contact opens an email chooser. goto-about, goto-login,
     * goto-library and goto-settings show their fragments and set the toolbar title from title.
     * Any other value changes nothing on screen but is still recorded.
     */
    @Override
    public void navigate(String page, String title) {
        FragmentManager fm;

        fm = this.getSupportFragmentManager();

        // A store fragment found by tag keeps the arguments it was created with, while a new one
        // gets page as READPOINT_BURL. If the fragment is already visible, the page is loaded into
        // it instead of replacing it.
        if (page.startsWith("/")) {
            this.storeFragment = (WebViewFragment) fm.findFragmentByTag("store_fragment");

            if (this.storeFragment == null) {
                this.storeFragment = new WebViewFragment();

                Bundle args = new Bundle();
                args.putString("READPOINT_BURL", page);
                this.storeFragment.setArguments(args);
            }

            this.storeFragment.setListener(this);

            if (!this.storeFragment.isVisible()) {
                fm.beginTransaction().replace(R.id.container, this.storeFragment,
                        "store_fragment").commit();
            } else {
                this.storeFragment.loadPage(page);
            }

            // The store, about, login and settings screens hide every toolbar item; only the plain
            // library shows them.
            this.hideMenuItems();
        } else if ("goto-contact".equals(page)) {
            Intent intent;

            // ACTION_SEND with the message/rfc822 type, wrapped in a chooser, lets the user pick
            // an email app, and the current screen stays as it is.
            intent = new Intent(Intent.ACTION_SEND,
                    Uri.fromParts("mailto", "support@pageshelf.example", null));

            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"support@pageshelf.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Pageshelf");

            this.startActivity(Intent.createChooser(intent, "Pageshelf"));
        } else if ("goto-about".equals(page)) {
            // onMessage sets the toolbar title to the caller's title before the fragment is
            // swapped.
            this.onMessage(title);

            AboutFragment about;

            about = (AboutFragment) fm.findFragmentByTag("about_fragment");

            if (about == null) {
                about = new AboutFragment();
            }

            if (!about.isVisible()) {
                fm.beginTransaction().replace(R.id.container, about,
                        "about_fragment").commit();
            }

            this.hideMenuItems();
        } else if ("goto-login".equals(page)) {
            this.onMessage(title);

            LoginFragment loginFragment;

            loginFragment = (LoginFragment) fm.findFragmentByTag("login_fragment");

            if (loginFragment == null) {
                loginFragment = new LoginFragment();
            }

            // The listener is set on every call, so a fragment found by tag also reports back to
            // this activity.
            loginFragment.setListener(this);

            if (!loginFragment.isVisible()) {
                fm.beginTransaction().replace(R.id.container, loginFragment,
                        "login_fragment").commit();
            }

            this.hideMenuItems();
        } else if ("goto-library".equals(page)) {
            this.onMessage(title);

            LibraryFiltersFragment filtersFragment;
            LibrarySortFragment sortFragment;

            // Prefers LibraryFragment's static instance, then the tagged fragment, then a new one.
            // An instance that is already added is shown rather than replaced, which keeps its
            // state.
            this.libraryFragment = LibraryFragment.getInstance();

            if (this.libraryFragment == null) {
                this.libraryFragment = (LibraryFragment) fm.findFragmentByTag("library_fragment");

                if (this.libraryFragment == null) {
                    this.libraryFragment = new LibraryFragment();
                }
            }

            if (!this.libraryFragment.isAdded()) {
                fm.beginTransaction().replace(R.id.container, this.libraryFragment,
                        "library_fragment").commit();
            } else {
                fm.beginTransaction().show(this.libraryFragment).commit();
            }

            // A panel that was open is reopened over the library. The method returns here, so in
            // this case the page is not recorded as READPOINT_CURRENT_URL.
            if (this.filtersShown) {
                filtersFragment = (LibraryFiltersFragment)
                        fm.findFragmentByTag("library_filters_fragment");

                if (filtersFragment == null) {
                    filtersFragment = new LibraryFiltersFragment();
                }

                filtersFragment.setCallback(this.libraryFragment);

                this.showFiltersFragment(filtersFragment);
                this.hideMenuItems();
                return;
            } else if (this.sortShown) {
                sortFragment = (LibrarySortFragment)
                        fm.findFragmentByTag("library_sort_fragment");

                if (sortFragment == null) {
                    sortFragment = new LibrarySortFragment();
                }

                sortFragment.setCallback(this.libraryFragment);

                this.showSortFragment(sortFragment);
                this.hideMenuItems();
                return;
            } else {
                this.showMenuItems();
            }
        } else if ("goto-settings".equals(page)) {
            this.onMessage(title);

            this.settingsFragment = (SettingsFragment) fm.findFragmentByTag("settings_fragment");

            if (this.settingsFragment == null) {
                this.settingsFragment = new SettingsFragment();
            }

            if (!this.settingsFragment.isVisible()) {
                fm.beginTransaction().replace(R.id.container, this.settingsFragment,
                        "settings_fragment").commit();
            }

            this.hideMenuItems();
        } else if (page.startsWith("http")) {
            this.storeFragment = (WebViewFragment) fm.findFragmentByTag("store_fragment");

            if (this.storeFragment == null) {
                this.storeFragment = new WebViewFragment();

                Bundle args = new Bundle();
                args.putString("READPOINT_BURL", page);
                this.storeFragment.setArguments(args);
            }

            this.storeFragment.setListener(this);

            if (!this.storeFragment.isVisible()) {
                fm.beginTransaction().replace(R.id.container, this.storeFragment,
                        "store_fragment").commit();
            } else {
                this.storeFragment.loadPage(page);
            }

            this.hideMenuItems();
        }

        // Every branch except the library with an open panel ends here, including values that
        // matched nothing.
        SharedPreferences.Editor editor;

        editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("READPOINT_CURRENT_URL", page);
        editor.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are passed on only to a visible settings fragment; everything else gets only the
        // default handling above.
        if (this.settingsFragment != null) {
            if (this.settingsFragment.isVisible()) {
                this.settingsFragment.handleActivityResult(requestCode,
                        resultCode, data);
            }
        }
    }

    /**
     * Makes every toolbar item visible, and does nothing before the menu exists.
     */
    public void showMenuItems() {
        if (menu != null) {
            for (int index = 0; index < menu.size(); index++) {
                menu.getItem(index).setVisible(true);
            }
        }
    }

    /**
     * Hides every toolbar item, and does nothing before the menu exists.
     */
    public void hideMenuItems() {
        if (menu != null) {
            for (int index = 0; index < menu.size(); index++) {
                menu.getItem(index).setVisible(false);
            }
        }
    }

    /**
     * Stores the message as the title so onResume can restore it, and shows it right away if the
     * title view exists.
     */
    @Override
    public void onMessage(String message) {
        this.title = message;

        if (findViewById(R.id.toolbar_title) != null) {
            ((TextView) findViewById(R.id.toolbar_title)).setText(this.title);
        }
    }

    /**
     * Steps the store web view one page back. Before going back, it takes the last path segment of
     * the previous history entry and stores it as READPOINT_BURL in the fragment's arguments.
     * Nothing happens without a store fragment, its web view, or an earlier history entry.
     */
    @Override
    public void onComplete() {
        if (this.storeFragment != null) {
            if (this.storeFragment.getWebView() != null) {
                if (this.storeFragment.getWebView().canGoBack()) {
                    WebBackForwardList backForwardList;

                    backForwardList = this.storeFragment.getWebView().copyBackForwardList();

                    if (backForwardList.getCurrentIndex() > 0) {
                        WebHistoryItem item;

                        item = backForwardList.getItemAtIndex(
                                backForwardList.getCurrentIndex() - 1);

                        String url = item.getUrl();

                        String[] paths;

                        // String.split drops trailing empty strings, so a URL ending in
                        // segment-a/segment-b/ still yields segment-b. An empty last element
                        // leaves the stored argument unchanged.
                        paths = url.split("/");

                        if (!"".equals(paths[paths.length - 1])) {
                            this.storeFragment.getArguments().putString("READPOINT_BURL",
                                    paths[paths.length - 1]);
                        }

                        this.storeFragment.getWebView().goBack();
                    }
                }
            }
        }
    }

    /**
     * onShow and onHide set the startupComplete flag that onSplashFinished reads. A call to onHide
     * before the splash ends leads to the error dialog.
     */
    @Override
    public void onShow() {
        this.startupComplete = true;
    }

    @Override
    public void onHide() {
        this.startupComplete = false;
    }

    @Override
    public void onSelectionChanged(final boolean isSelected) {
        // Posted to the UI thread because fragment transactions run there. It loads the store
        // root, then lets the drawer restore its selection with the given flag.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.navigate("/", "");
                MainActivity.this.navigationDrawerFragment.restoreSelectionFromUrl(isSelected);
            }
        });
    }

    @Override
    public void onUpdate() {
        // Same as onSelectionChanged, with the selection flag fixed to false.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.navigate("/", "");
                MainActivity.this.navigationDrawerFragment.restoreSelectionFromUrl(false);
            }
        });
    }

    @Override
    public void setDialogsEnabled(boolean enabled) {
        this.dialogsEnabled = enabled;
    }

    /**
     * Builds a dialog counting the documents already present and the documents to download, with
     * Cancel and Download all buttons. With existing 0 and quantity 3, the title is
     * items_to_download and the message is only There are 3 documents to download. With existing 2
     * and quantity 1, the title is newdocuments, and the message is the existance text formatted
     * with 2, documents and were, then a newline and There is 1 document to download.
     */
    public void showDownloadPrompt(int existing, int quantity) {
        if (this.dialogsEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String before;

            if (existing == 0) {
                before = getResources().getString(R.string.items_to_download);
            } else {
                before = getResources().getString(R.string.newdocuments);
            }

            builder.setTitle(before);

            // The singular words are the default, so counts of 0 and 1 use them, as does any count
            // below 0.
            before = "document";
            String after = "was";

            if (existing == 1) {
                before = "document";
                after = "was";
            } else if (existing > 1) {
                before = "documents";
                after = "were";
            }

            String message;

            message = String.format(getResources().getString(R.string.existance),
                    existing, before, after);

            // With no existing documents the first line is dropped, and the newline below is
            // skipped.
            if (existing == 0) {
                message = "";
            }

            String secondmessage = "";

            if (quantity == 1) {
                secondmessage = "There is 1 document to download.";
            } else if (quantity > 1) {
                secondmessage = "There are " + quantity + " documents to download.";
            }

            if (message.length() > 0) {
                message = message + "\n";
            }

            message = message + secondmessage;

            builder.setMessage(message);

            builder.setCancelable(true);

            builder.setPositiveButton(android.R.string.cancel, null);

            builder.setNeutralButton(R.string.download_all, new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes the dialog held in alertDialog, which is this one once it is shown,
                    // before starting the download.
                    MainActivity.this.alertDialog.dismiss();
                    MainActivity.this.downloadAll();
                }
            });

            // Only one dialog is kept: one that is showing is closed, with errors ignored, before
            // this one replaces it.
            if (this.alertDialog != null) {
                if (this.alertDialog.isShowing()) {
                    try {
                        this.alertDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }

            this.alertDialog = builder.create();
            this.alertDialog.show();

            // STATUS_INIT grows by the existing count each time a dialog is actually shown;
            // nothing is added while dialogs are off.
            AppConstants.STATUS_INIT += existing;
        }
    }

    @Override
    public void showSyncResult(int existings, int pendings, int notavails) {
        if (this.dialogsEnabled) {
            if (notavails == 0) {
                this.showNewDocuments(existings, pendings);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String before;

            if (existings != 0 || notavails != 0) {
                before = getResources().getString(R.string.newdocuments);
                builder.setTitle(before);
            }

            before = "document";
            String after = "was";

            if (existings == 1) {
                before = "document";
                after = "was";
            } else if (existings > 1) {
                before = "documents";
                after = "were";
            }

            String part1;

            part1 = String.format(getResources().getString(R.string.existance),
                    existings, before, after);

            // The unavailable count chooses its own noun: document only for exactly 1, documents
            // for 0 and every other value.
            before = "document";

            if (notavails == 1) {
                before = "document";
            } else {
                before = "documents";
            }

            String part2;

            part2 = String.format(getResources().getString(R.string.notavail),
                    notavails, before);

            if (existings != 0) {
                part1 = part1 + "\n" + part2;
            } else {
                part1 = part2;
            }

            builder.setMessage(part1);

            builder.setCancelable(true);

            builder.setPositiveButton(android.R.string.cancel, null);

            if (this.alertDialog != null) {
                if (this.alertDialog.isShowing()) {
                    try {
                        this.alertDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }

            this.alertDialog = builder.create();
            this.alertDialog.show();

            AppConstants.STATUS_INIT += existings;
        }
    }

    @Override
    public void showNewDocuments(int existing, int quantity) {
        if (this.dialogsEnabled) {
            android.support.v7.app.AlertDialog.Builder builder;

            builder = new android.support.v7.app.AlertDialog.Builder(this);

            String before;

            if (existing != 0) {
                before = getResources().getString(R.string.newdocuments);
                builder.setTitle(before);
            }

            before = "document";
            String after = "was";

            if (existing == 1) {
                before = "document";
                after = "was";
            } else if (existing > 1) {
                before = "documents";
                after = "were";
            }

            String message;

            message = String.format(getResources().getString(R.string.existance),
                    existing, before, after);

            builder.setMessage(message);

            builder.setCancelable(true);

            builder.setPositiveButton(android.R.string.cancel, null);

            if (this.alertDialog != null) {
                if (this.alertDialog.isShowing()) {
                    try {
                        this.alertDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }

            this.alertDialog = builder.create();
            this.alertDialog.show();

            AppConstants.STATUS_INIT += existing;
        }
    }

    /**
     * Requires the menu to exist and to contain itemId; neither is checked.
     */
    public void setMenuIcon(int itemId, int res) {
        this.menu.findItem(itemId).setIcon(res);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem == null) {
            return false;
        }

        int id = menuItem.getItemId();

        MenuItem item;

        switch (id) {
            case R.id.filter_button:
                if (this.libraryFragment != null) {
                    // A new panel fragment is created on each press. It has not been added yet, so
                    // showFiltersFragment adds it under its tag.
                    LibraryFiltersFragment filtersFragment = new LibraryFiltersFragment();

                    filtersFragment.setCallback(this.libraryFragment);

                    this.showFiltersFragment(filtersFragment);
                }

                break;
            case R.id.sort_buton:
                if (this.libraryFragment != null) {
                    LibrarySortFragment sortFragment = new LibrarySortFragment();

                    sortFragment.setCallback(this.libraryFragment);

                    this.showSortFragment(sortFragment);
                }

                break;
            case R.id.delete_buton:
                // Toggles the library's edit mode and mirrors the new state on the delete item's
                // title and icon, with a toast.
                if (this.libraryFragment != null) {
                    if (this.libraryFragment.isVisible()) {
                        item = menu.findItem(R.id.delete_buton);

                        libraryFragment.setEditMode(!libraryFragment.isEditMode());

                        if (this.libraryFragment.isEditMode()) {
                            Toast.makeText(this, "Delete multiple items is on", Toast.LENGTH_LONG).show();
                            item.setTitle("Done");
                            item.setIcon(R.drawable.delete_mode_pressed);
                        } else {
                            Toast.makeText(this, "Delete multiple items is off", Toast.LENGTH_LONG).show();
                            item.setTitle("Delete");
                            item.setIcon(R.drawable.delete_mode);
                        }
                    }
                }

                break;
            case R.id.reload_button:
                if (this.libraryFragment != null) {
                    if (this.libraryFragment.isVisible()) {
                        // Reload is refused while the downloader service is running.
                        if (DownloaderService.running) {
                            Toast.makeText(this, "You are currently downloading issues. Reload action is not available.", Toast.LENGTH_LONG).show();
                        } else {
                            this.libraryFragment.startLoadTask();
                        }
                    }
                }

                break;
            case R.id.download_all:
                Toast.makeText(this, "Download All Clicked", Toast.LENGTH_SHORT).show();

                if (this.libraryFragment != null) {
                    if (this.libraryFragment.isVisible()) {
                        // Takes the same path as the dialog's Download all button.
                        this.downloadAll();
                    }
                }

                break;
        }

        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void downloadAll() {
        if (!AppHelper.getInstance().getLoginManager().isLoggedIn()) {
            Toast.makeText(this, "Please login to download.", Toast.LENGTH_LONG).show();

            return;
        }

        int size = 0;

        ArrayList list = AppHelper.getInstance().getDatabaseHelper().getPendingItems();

        size = list.size();

        if (size == 0) {
            Toast.makeText(this, "There are no items for download.", Toast.LENGTH_LONG).show();
            return;
        } else if (DownloaderService.running) {
            Toast.makeText(this, "Downloader is already running.", Toast.LENGTH_LONG).show();
            return;
        }

        // Trigger service
        Toast.makeText(this, "There are " + size + " items for download.", Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, DownloaderService.class);

        this.downloadReceiver = new DownloadResultReceiver(new Handler());
        this.downloadReceiver.setListener(this.libraryFragment);

        intent.putExtra("receiver", this.downloadReceiver);
        intent.putExtra("command", "start");
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the receiver before calling super, so onCreate can reattach it after recreation.
        if (this.downloadReceiver != null) {
            savedInstanceState.putParcelable("download_receiver", this.downloadReceiver);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Slides the sort panel over the library. One transaction hides the library, and a second adds
     * the panel, or shows it if it is already added. sortShown then makes the navigation button
     * and the back key close the panel, while the toolbar shows a back icon and hides its items.
     * The toolbar must exist.
     */
    public void showSortFragment(LibrarySortFragment sortFragment) {
        FragmentManager fm;
        FragmentTransaction transaction;

        fm = getSupportFragmentManager();

        sortFragment.setCallback(this.libraryFragment);

        if (this.libraryFragment != null) {
            transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.out_to_left, R.anim.out_to_left);
            transaction.hide(this.libraryFragment);
            transaction.commit();
        }

        transaction = fm.beginTransaction();

        if (!sortFragment.isAdded()) {
            transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left,
                    R.anim.in_from_left, R.anim.out_to_right);

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(R.id.container, sortFragment, "library_sort_fragment");
            transaction.commit();
        } else {
            transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left,
                    R.anim.in_from_left, R.anim.out_to_right);

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.show(sortFragment);
            transaction.commit();
        }

        this.sortShown = true;

        this.toolbar.setNavigationIcon(R.drawable.back_button);
        this.hideMenuItems();
    }

    /**
     * Same sequence as showSortFragment, but for the filters panel under its own tag, setting
     * filtersShown instead.
     */
    private void showFiltersFragment(LibraryFiltersFragment filtersFragment) {
        FragmentManager fm;
        FragmentTransaction transaction;

        fm = getSupportFragmentManager();

        filtersFragment.setCallback(this.libraryFragment);

        if (this.libraryFragment != null) {
            transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.out_to_left, R.anim.out_to_left);
            transaction.hide(this.libraryFragment);
            transaction.commit();
        }

        transaction = fm.beginTransaction();

        if (!filtersFragment.isAdded()) {
            transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left,
                    R.anim.in_from_left, R.anim.out_to_right);

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(R.id.container, filtersFragment, "library_filters_fragment");
            transaction.commit();
        } else {
            transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left,
                    R.anim.in_from_left, R.anim.out_to_right);

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.show(filtersFragment);
            transaction.commit();
        }

        this.filtersShown = true;

        this.toolbar.setNavigationIcon(R.drawable.back_button);
        this.hideMenuItems();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm;

        fm = getSupportFragmentManager();

        if (this.filtersShown) {
            LibraryFiltersFragment filters = (LibraryFiltersFragment)
                    fm.findFragmentByTag("library_filters_fragment");

            if (filters != null) {
                if (filters.isVisible()) {
                    // Filters on a later page return to page 0 first, and only a press on page 0
                    // closes the panel. From page 2, the first back shows page 0, and the second
                    // removes the panel, shows the library and applies the filter.
                    if (filters.getCurrentPage() == 0) {
                        FragmentTransaction transaction;

                        transaction = fm.beginTransaction();
                        transaction.setCustomAnimations(R.anim.out_to_right, R.anim.out_to_right);
                        transaction.remove(filters);
                        transaction.commit();

                        transaction = fm.beginTransaction();
                        transaction.setCustomAnimations(R.anim.in_from_left, R.anim.in_from_left);
                        transaction.show(this.libraryFragment);
                        transaction.commit();

                        this.filtersShown = false;

                        // The filter is applied only when the panel closes, after the library is
                        // shown again.
                        this.libraryFragment.applyFilter();

                        this.showMenuItems();

                        this.onMessage("My Library");

                        this.toolbar.setNavigationIcon(R.drawable.menu_button);
                    } else {
                        filters.showPage(0);
                    }
                } else {
                    this.filtersShown = false;
                }
            } else {
                this.filtersShown = false;
            }
        } else if (this.sortShown) {
            LibrarySortFragment sort = (LibrarySortFragment)
                    fm.findFragmentByTag("library_sort_fragment");

            if (sort != null) {
                if (sort.isVisible()) {
                    FragmentTransaction transaction;

                    transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(R.anim.out_to_right, R.anim.out_to_right);
                    transaction.remove(sort);
                    transaction.commit();

                    transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(R.anim.in_from_left, R.anim.in_from_left);
                    transaction.show(this.libraryFragment);
                    transaction.commit();

                    this.sortShown = false;

                    // Closing the sort panel always removes it at once, then applies the sort to
                    // the library.
                    this.libraryFragment.applySort();

                    this.showMenuItems();

                    this.onMessage("My Library");

                    this.toolbar.setNavigationIcon(R.drawable.menu_button);
                } else {
                    this.sortShown = false;
                }
            } else {
                this.sortShown = false;
            }
        } else if (this.libraryFragment != null) {
            // A library that is not visible finishes the activity, as does having no library
            // fragment at all.
            if (this.libraryFragment.isVisible()) {
                if (this.libraryFragment.isInGroup()) {
                    this.libraryFragment.exitGroup();
                } else {
                    this.finish();
                }
            } else {
                this.finish();
            }
        } else {
            this.finish();
        }
    }

    /**
     * Sets any navigation icon on the toolbar, which must exist.
     */
    public void setNavigationIconRes(int res) {
        this.toolbar.setNavigationIcon(res);
    }

    /**
     * Checks if Google Play Services is installed.
     *
     * @return boolean indicating if Google Play Services is installed.
     */
    public boolean checkPlayServices() {
        // A result other than 0, the success code, means Play Services cannot be used. A problem
        // the user can fix shows the library's error dialog; anything else shows a toast and
        // finishes the activity. Both cases return false.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != 0) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Toast.makeText(this, "This device does not support notifications.",
                        Toast.LENGTH_LONG).show();

                this.finish();
            }

            return false;
        }

        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // super does not replace getIntent. handleIntentExtras therefore reads the new intent,
        // while clearPushIntentExtras still works on the activity's stored one.
        super.onNewIntent(intent);
        Log.e("ONNEWINTENT", "ONNEWINTENT");
        this.handleIntentExtras(intent);
    }

    /**
     * Reads LIBRARY_EDIT_MODE from the default preferences and sets the delete item to Done with
     * the pressed icon, or to Delete. It is called only after the menu has been inflated.
     */
    private void loadEditModeItem() {
        MenuItem editItem;

        editItem = menu.findItem(R.id.delete_buton);

        SharedPreferences preferences;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean editMode = preferences.getBoolean("LIBRARY_EDIT_MODE", false);

        if (editMode) {
            editItem.setTitle("Done");
            editItem.setIcon(R.drawable.delete_mode_pressed);
        } else {
            editItem.setTitle("Delete");
            editItem.setIcon(R.drawable.delete_mode);
        }
    }

    /**
     * Hands out the activity's single receiver, creating it on first use. An existing receiver
     * only has its listener replaced, so the running service and the saved state keep the same
     * instance.
     */
    public DownloadResultReceiver attachReceiver(BundleCallback listener) {
        if (this.downloadReceiver != null) {
            this.downloadReceiver.setListener(listener);
        } else {
            this.downloadReceiver = new DownloadResultReceiver(new Handler());
            this.downloadReceiver.setListener(listener);
        }

        return this.downloadReceiver;
    }

    public boolean isSplashShowing() {
        // True only while the splash dialog exists and is on screen.
        return (this.splashDialog != null) && (this.splashDialog.isShowing());
    }

    private void initPushNotifications() {
        PushManager manager;

        // The factory is set before startup and registration. An exception from startup is logged
        // and registration still runs. The launch intent's extras are then handled here, before
        // the splash delay ends.
        manager = PushManager.getInstance(this);
        manager.setNotificationFactory(new PushNotificationFactory());

        try {
            manager.onStartup(this);
        } catch (Exception e) {
            Log.e("Pushwoosh", e.getLocalizedMessage());
        }

        manager.registerForPushNotifications();

        this.handleIntentExtras(this.getIntent());
    }

    /**
     * Logs every extra with its type, then acts on one of them: push event JSON goes to
     * handlePushEvent, and otherwise a hack value is navigated to. Finally, one push-related key
     * is removed from the activity's own intent, so the replay after the splash does not handle
     * that push again.
     */
    private void handleIntentExtras(Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle extras;

        extras = intent.getExtras();

        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value;

                value = extras.get(key);

                Log.d("MESSAGE", String.format("%s %s (%s)", key, value.toString(),
                        value.getClass().getName()));
            }
        }

        if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
            this.handlePushEvent(intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
        } else if (intent.hasExtra("hack")) {
            // Values such as goto-settings or a path starting with / pass the check below
            // unchanged. An http link that does not begin with BASE_URL followed by a slash is
            // dropped without any message.
            String link = intent.getStringExtra("hack");
            // A web address is opened only when it is one of the store's own pages.
            if (!link.startsWith("http") || link.startsWith(AppConstants.BASE_URL + "/")) {
                this.navigate(link, "Pageshelf");
            }
        }

        this.clearPushIntentExtras();
    }

    /**
     * Removes only the first push-related key it finds, checked in the order written, so an intent
     * carrying two of them keeps the second until a later call. It works on getIntent, not on the
     * intent that was just handled.
     */
    private void clearPushIntentExtras() {
        Intent intent;

        intent = this.getIntent();

        if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
            intent.removeExtra("PUSH_RECEIVE_EVENT");
        } else if (intent.hasExtra("REGISTER_EVENT")) {
            intent.removeExtra("REGISTER_EVENT");
        } else if (intent.hasExtra("UNREGISTER_EVENT")) {
            intent.removeExtra("UNREGISTER_EVENT");
        } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
            intent.removeExtra("REGISTER_ERROR_EVENT");
        } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
            intent.removeExtra("UNREGISTER_ERROR_EVENT");
        }

        this.setIntent(intent);
    }

    /**
     * Reads the push JSON and parses its u field as a second JSON object. When r, g and b are all
     * present, it paints the content view's background with that colour. With r 255, g 0 and b 0
     * the background becomes opaque red. Any JSON error, including a missing or non-JSON u, leaves
     * the background unchanged.
     */
    public void handlePushEvent(String notification) {
        JSONObject node, additional;
        int red, green, blue;
        View view;

        try {
            node = new JSONObject(notification);
            additional = new JSONObject(node.getString("u"));

            if ((additional.has("r")) && (additional.has("g")) && (additional.has("b"))) {
                red = additional.getInt("r");
                green = additional.getInt("g");
                blue = additional.getInt("b");

                view = this.getWindow().getDecorView();
                view = view.findViewById(android.R.id.content);
                view.setBackgroundColor(Color.rgb(red, green, blue));
            }
        } catch (JSONException e) {
        }
    }
}
