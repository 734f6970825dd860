/*
 * Drives the navigation drawer. A ListView backed by MenuAdapter reports clicks to selectItem,
 * which highlights the entry, closes the drawer and calls the host's navigate with the item's tag
 * and label. The host activity must implement NavigationDrawerCallbacks, which is checked on
 * attach, and must call setUp to wire the ActionBarDrawerToggle that switches the navigation icon
 * on open and close. Order matters: onCreate restores the saved position, onCreateView builds the
 * list, and onActivityCreated creates the adapter and makes the first selection.
 */
package com.nornetro.android.app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.R;
import com.nornetro.android.app.model.NavItem;
import com.nornetro.android.app.ui.adapter.MenuAdapter;
import com.nornetro.android.app.utility.AppUtils;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Set from the host activity on attach and cleared on detach. While it is null, selections are
     * logged instead of navigated.
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Exists only after setUp. onOptionsItemSelected and onConfigurationChanged dereference it, so
     * setUp must run before them.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Null until setUp runs. Until then, selectItem skips closing the drawer.
     */
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View drawerContainer;

    /**
     * Defaults to 1. It is overwritten by saved state, by selections other than goto-contact, and
     * by restoreSelectionFromUrl.
     */
    private int currentPosition = 1;
    private MenuAdapter adapter;

    private static final String SELECTED_POSITION_KEY = "selected_navigation_drawer_position";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(SELECTED_POSITION_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a ListView, or this cast fails.
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        return drawerListView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e("ONATTACH", "onattach");
        try {
            // The cast uses getActivity rather than the context argument. Its failure is rethrown
            // with a message naming the required interface.
            callbacks = (NavigationDrawerCallbacks) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new MenuAdapter(getActivity());
        drawerListView.setAdapter(adapter);
        // selectItem needs the adapter, so the first selection can only happen after it is set
        // here. A position saved from the longer logged-in menu falls back to the default.
        selectItem(currentPosition < adapter.getCount() ? currentPosition : 1);
        // Needed so onOptionsItemSelected is called and the toggle can handle the home button.
        setHasOptionsMenu(true);
    }

    private void selectItem(int position) {
        // The position must be valid in the adapter, and every entry must be a NavItem.
        NavItem item = (NavItem) adapter.getItem(position);
        // Invisible items do nothing at all: no highlight, no closing and no navigation.
        if (item.isVisible()) {
            // goto-contact navigates without taking the highlight. For example, if currentPosition
            // is 3 and the contact entry at 5 is clicked, navigate runs but currentPosition stays
            // 3.
            if (drawerListView != null && !item.getTag().equals("goto-contact")) {
                adapter.setSelected(position);
                currentPosition = position;
            }

            if (drawerLayout != null) {
                drawerLayout.closeDrawer(drawerContainer);
            }

            if (callbacks != null) {
                callbacks.navigate(item.getTag(), item.getLabel());
            } else {
                Log.e("callbacks", "is null");
            }
        }

    }

    @SuppressWarnings("deprecation")
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The view with this id is what closeDrawer targets in selectItem.
        drawerContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Drawer events can arrive after the fragment is removed. The isAdded check avoids
                // using a null activity.
                if (isAdded()) {
                    if (callbacks != null) {
                        callbacks.setNavigationIconNormal();
                    }

                    // Resyncs the indicator and rebuilds the options menu so the action bar
                    // matches the new drawer state.
                    drawerToggle.syncState();

                    getActivity().supportInvalidateOptionsMenu();
                }
            }


            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (isAdded()) {
                    if (callbacks != null) {
                        callbacks.setNavigationIconPressed();
                    }

                    drawerToggle.syncState();

                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        };

        drawerToggle.setHomeAsUpIndicator(R.drawable.menu_button);
        // The first sync is posted to the drawer layout's queue, so it runs after setUp returns
        // rather than during it.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        this.drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the click first. It returns true when the click was the drawer's home
        // button, and otherwise the default handling runs.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so the highlight survives activity recreation.
        outState.putInt(SELECTED_POSITION_KEY, currentPosition);
    }

    /**
     * The host must implement this interface. navigate runs on each visible selection, and the
     * icon methods run when the drawer opens and closes.
     */
    public interface NavigationDrawerCallbacks {
        void navigate(String tag, String title);

        void setNavigationIconPressed();

        void setNavigationIconNormal();
    }

    /**
     * Requires the adapter, so this must not be called before onActivityCreated. It switches the
     * menu's logged-in mode and highlights the entry matching the stored current URL, without
     * navigating or closing the drawer.
     */
    public void restoreSelectionFromUrl(boolean isLoggedIn) {
        adapter.setLoggedIn(isLoggedIn);
        String currentUrl = AppUtils.getStringPref(AppHelper.getInstance().getContext(), "READPOINT_CURRENT_URL", null);
        adapter.setSelected(adapter.indexOfUrl(currentUrl));
        currentPosition = adapter.getSelected();
    }
}
