/*
 * Shows a four-page filter menu in a ViewAnimator: a main list plus type, year and month lists,
 * each backed by a FilterListAdapter built with mode 0 to 3. onCreateView restores the displayed
 * page, the three list positions and a "today" flag from preferences, highlights them in the
 * adapters and writes their labels into the main list; onPause saves them back under the same
 * keys. A click on the main list opens a sub-page or toggles the today filter, while a click on a
 * sub-list stores the position, reports it to the FilterListener and updates the matching
 * main-list label. The click paths call the listener directly, so it must be set by then.
 */
package com.nornetro.android.app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.nornetro.android.app.R;
import com.nornetro.android.app.callback.FilterListener;
import com.nornetro.android.app.model.StatusInfo;
import com.nornetro.android.app.ui.adapter.FilterListAdapter;
import com.nornetro.android.app.utility.AppUtils;

import java.util.Calendar;

public class LibraryFiltersFragment extends Fragment {


	private ListView mainList;
	private ViewAnimator filtersAnimator;
	private ListView typeList;
	private ListView yearList;
	private ListView monthsList;

	private FilterListener callback;
	/**
	 * Row position in the month list; 0 is treated as no month filter, so month n sits at position
	 * n.
	 */
	private int monthSelection;
	private int yearSelection;
	private int typeSelection;
	/**
	 * True when month and year were taken from the current date; picking a year or month by hand
	 * clears it.
	 */
	private boolean todayFilter = false;


	// ----------------------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_library_filters,container, false);
		filtersAnimator = (ViewAnimator) v.findViewById(R.id.filtersViewAnimator);

		mainList = (ListView) v.findViewById(R.id.filterMainList);
		typeList = (ListView) v.findViewById(R.id.filterTypeList);
		yearList  = (ListView) v.findViewById(R.id.filterYearList);
		monthsList  = (ListView) v.findViewById(R.id.filterMonthsList);


		mainList.setAdapter(new FilterListAdapter(getActivity(), 0));
		typeList.setAdapter(new FilterListAdapter(getActivity(), 1));
		yearList.setAdapter(new FilterListAdapter(getActivity(), 2));
		monthsList.setAdapter(new FilterListAdapter(getActivity(), 3));
		
		// Restores the page shown when the fragment last paused, where 0 is the main list.
		int displayedChild = AppUtils.getIntPref(getActivity(), "READPOINT_DISPLAYED_CHILD", 0);
		filtersAnimator.setDisplayedChild(displayedChild);

		// Falls back to the LibraryFragment instance when setCallback was not called before the
		// view was built.
		if(callback == null)
			callback = LibraryFragment.getInstance();

		monthSelection = AppUtils.getIntPref(getActivity(), "filter_month_selection", 0);
		yearSelection = AppUtils.getIntPref(getActivity(), "filter_year_selection", 0);
		typeSelection = AppUtils.getIntPref(getActivity(), "filter_type_selection", 0);
		todayFilter = AppUtils.getBooleanPref(getActivity(), "filter_today", false);
		// With the today flag restored, the saved month and year are replaced by the current date.
		// In March, Calendar.MONTH is 2, so monthSelection becomes 3 and main row 0 is
		// highlighted.
		if(todayFilter){
			Calendar today = Calendar.getInstance();
			today.clear(Calendar.HOUR);
			today.clear(Calendar.MINUTE);
			today.clear(Calendar.SECOND);
			monthSelection = today.get(Calendar.MONTH)+1;
			// positionForYear maps a calendar year to its row in the year adapter, which is what
			// yearSelection holds.
			yearSelection = ((FilterListAdapter)yearList.getAdapter()).positionForYear(today.get(Calendar.YEAR));
			((FilterListAdapter)mainList.getAdapter()).setSelectedIndex(0);
		}
		else ((FilterListAdapter)mainList.getAdapter()).setSelectedIndex(-1);

		((FilterListAdapter)monthsList.getAdapter()).setSelectedIndex(monthSelection);
		((FilterListAdapter)typeList.getAdapter()).setSelectedIndex(typeSelection);
		((FilterListAdapter)yearList.getAdapter()).setSelectedIndex(yearSelection);

		// Pushes the labels of restored non-zero selections into the main-list rows; position 0 is
		// skipped, so those rows keep their default text.
		if(typeSelection != 0)
			selectType(typeSelection);

		if(yearSelection != 0)
			selectYear(yearSelection);

		if(monthSelection != 0)
			selectMonth(monthSelection);

		// The listener's current filter then overwrites the fields, and onPause saves those
		// values, while the rows highlighted above still come from preferences.
		if(callback != null){
			typeSelection = callback.getFilterType();
			monthSelection = callback.getFilterMonth();
			yearSelection = callback.getFilterYear();
		}

		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				onMainItemClick(position);
			}
		});
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				applyType(position);
			}
		});
		yearList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Picking a year while the today filter is on cancels it: month resets to 0 and
				// the day filter to 0, leaving a year-only filter.
				if(todayFilter){
					todayFilter = false;
					monthSelection = 0;
					applyMonth(0);
					callback.setFilterDay(0);
					((FilterListAdapter)mainList.getAdapter()).setSelectedIndex(-1);
					((FilterListAdapter)mainList.getAdapter()).refresh();
				}
				applyYear(position);
			}
		});
		monthsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Same cancel as the year list, but the year is reset so only the chosen month
				// remains.
				if(todayFilter){
					todayFilter = false;
					yearSelection = 0;
					applyYear(0);
					callback.setFilterDay(0);
					((FilterListAdapter)mainList.getAdapter()).setSelectedIndex(-1);
					((FilterListAdapter)mainList.getAdapter()).refresh();
				}
				applyMonth(position);
			}
		});
		
		if(callback!=null){
			// Sets the title for the restored page: 0 main, 1 types, 2 years, and any other index
			// months.
			if(filtersAnimator.getDisplayedChild()==0){
				callback.showTitle("Filters");
			}else if(filtersAnimator.getDisplayedChild()==1){
				callback.showTitle("Types");
			}else if(filtersAnimator.getDisplayedChild()==2){
				callback.showTitle("Years");
			}else{
				callback.showTitle("Months");
			}
		}
		return v;
	}

	public int getCurrentPage() {
		return filtersAnimator.getDisplayedChild();
	}

	/**
	 * Page 0 slides in from the left as a step back; any other page slides in from the right as a
	 * step forward.
	 */
	public void showPage(int page) {
		if(page == 0){
			filtersAnimator.setInAnimation(getActivity(), R.anim.in_from_left);
			filtersAnimator.setOutAnimation(getActivity(), R.anim.out_to_right);
			filtersAnimator.setDisplayedChild(0);
		}
		else{
			filtersAnimator.setInAnimation(getActivity(), R.anim.in_from_right);
			filtersAnimator.setOutAnimation(getActivity(), R.anim.out_to_left);
			filtersAnimator.setDisplayedChild(page);
		}
	}

	/**
	 * Only relabels the main-list row; unlike applyType it leaves typeSelection and the listener
	 * untouched.
	 */
	public void selectType(int position) {
		StatusInfo si = (StatusInfo) typeList.getAdapter().getItem(position);
		((FilterListAdapter)mainList.getAdapter()).setTypeFilter(si.getLabel());
		((FilterListAdapter)mainList.getAdapter()).refresh();
	}

	public void selectYear(int position) {
		StatusInfo si = (StatusInfo) yearList.getAdapter().getItem(position);
		((FilterListAdapter)mainList.getAdapter()).setYearFilter(si.getLabel());
		((FilterListAdapter)mainList.getAdapter()).refresh();
	}

	public void selectMonth(int position) {
		StatusInfo si = (StatusInfo) monthsList.getAdapter().getItem(position);
		((FilterListAdapter)mainList.getAdapter()).setMonthFilter(si.getLabel());
		((FilterListAdapter)mainList.getAdapter()).refresh();
	}

	public void setCallback(FilterListener callback) {
		this.callback = callback;
	}

	// ----------------------------------------------------------------------------------------------

	private void applyYear(final int position) {

		// Stores and highlights the row, sends the position to the listener, then copies the row's
		// StatusInfo label into the main list.
		yearSelection = position;
		((FilterListAdapter)yearList.getAdapter()).setSelectedIndex(yearSelection);
		((FilterListAdapter)yearList.getAdapter()).refresh();
		callback.setFilterYear(yearSelection);
		
		StatusInfo si = (StatusInfo) yearList.getAdapter().getItem(position);
		((FilterListAdapter)mainList.getAdapter()).setYearFilter(si.getLabel());
		((FilterListAdapter)mainList.getAdapter()).refresh();

	}

	private void applyType(final int position) {

		typeSelection = position;
		((FilterListAdapter)typeList.getAdapter()).setSelectedIndex(typeSelection);
		((FilterListAdapter)typeList.getAdapter()).refresh();
		callback.setFilterType(typeSelection);
		
		StatusInfo si = (StatusInfo) typeList.getAdapter().getItem(position);
		((FilterListAdapter)mainList.getAdapter()).setTypeFilter(si.getLabel());
		((FilterListAdapter)mainList.getAdapter()).refresh();

	}

	private void applyMonth(final int position) {

		monthSelection = position;
		((FilterListAdapter)monthsList.getAdapter()).setSelectedIndex(monthSelection);
		((FilterListAdapter)monthsList.getAdapter()).refresh();
		callback.setFilterMonth(monthSelection);
		
		StatusInfo si = (StatusInfo) monthsList.getAdapter().getItem(position);
		((FilterListAdapter)mainList.getAdapter()).setMonthFilter(si.getLabel());
		((FilterListAdapter)mainList.getAdapter()).refresh();
	}

	/**
	 * Main rows 1 to 3 open the matching sub-page; any other row, including 0, toggles the today
	 * filter.
	 */
	private void onMainItemClick(final int position) {

		if(position == 1){
			showPage(1);
		}
		else if(position == 2){
			showPage(2);
		}
		else if(position == 3){
			showPage(3);
		}
		else{
			// Turning the today filter off resets month, year and day to 0, which clears all three
			// date filters.
			if(todayFilter){
				todayFilter = false;
				monthSelection = 0;
				yearSelection = 0;

				applyMonth(0);
				applyYear(0);
				callback.setFilterDay(0);

				((FilterListAdapter)mainList.getAdapter()).setSelectedIndex(-1);
				((FilterListAdapter)mainList.getAdapter()).refresh();
			}
			else{
				// Turning it on uses the current date; Calendar months are 0-based, so December
				// (11) gives monthSelection 12, and the day of month goes to setFilterDay.
				Calendar today = Calendar.getInstance();
				monthSelection = today.get(Calendar.MONTH)+1;
				callback.setFilterDay(today.get(Calendar.DAY_OF_MONTH));
				yearSelection = ((FilterListAdapter)yearList.getAdapter()).positionForYear(today.get(Calendar.YEAR));

				((FilterListAdapter)mainList.getAdapter()).setSelectedIndex(0);
				((FilterListAdapter)mainList.getAdapter()).refresh();
				todayFilter = true;
				applyMonth(monthSelection);
				applyYear(yearSelection);
			}
			// Re-sends both values after either branch.
			callback.setFilterMonth(monthSelection);
			callback.setFilterYear(yearSelection);
		}
		
	}

	// ----------------------------------------------------------------------------------------------


	@Override
	public void onPause() {
		super.onPause();
		// Persists page, positions and today flag under the keys onCreateView reads on the next
		// creation.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putInt("READPOINT_DISPLAYED_CHILD", filtersAnimator.getDisplayedChild());
		editor.putInt("filter_month_selection", monthSelection);
		editor.putInt("filter_type_selection", typeSelection);
		editor.putInt("filter_year_selection", yearSelection);
		editor.putBoolean("filter_today", todayFilter);
		editor.apply();
		
		if(callback!=null){
			// Tells the listener whether the today filter is on after the state has been saved.
			callback.setFilterToday(todayFilter);
		}
		
	}

}
