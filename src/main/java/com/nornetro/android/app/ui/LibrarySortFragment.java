/*
 * Lists sort options from SortAdapter, highlighting the saved position, and on a click reports
 * that position to the SortListener and leaves the screen with a back press. onPause stores the
 * last position under "sortBySelection", which onCreateView reads on the next visit.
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

import com.nornetro.android.app.R;
import com.nornetro.android.app.callback.SortListener;
import com.nornetro.android.app.ui.adapter.SortAdapter;
import com.nornetro.android.app.utility.AppUtils;

public class LibrarySortFragment extends Fragment {

	private SortListener callback;
	private int sortSelection;

	// ----------------------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_library_sort, container, false);
		ListView sortOptionsListView = (ListView) v.findViewById(R.id.sortOptionsListView);
		sortOptionsListView.setAdapter(new SortAdapter(getActivity()));

		// Position 5 is highlighted when no choice has been saved yet.
		int selection = AppUtils.getIntPref(getActivity(), "sortBySelection", 5);
		((SortAdapter)sortOptionsListView.getAdapter()).setSelectedPosition(selection);

		sortSelection = selection;

		sortOptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				applySort(position);
			}
		});
		
		if(callback!=null){
			callback.showTitle("Sorting Options");
		}
		return v;
	}

	public void setCallback(SortListener callback) {
		this.callback = callback;
	}

	// ----------------------------------------------------------------------------------------------

	public void applySort(int selection) {
		// The listener must be set before a click, since it is called directly; the back press
		// then leaves the screen, and the position is saved when this fragment pauses.
		sortSelection = selection;
		callback.onSortSelected(sortSelection);
		getActivity().onBackPressed();
	}

	// ----------------------------------------------------------------------------------------------


	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putInt("sortBySelection", sortSelection);
		editor.apply();
	}
}
