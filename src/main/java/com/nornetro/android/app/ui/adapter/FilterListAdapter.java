/*
 * Supplies the rows of a filter list as a BaseAdapter, building the entries once in the
 * constructor from the type it is given. Type 1 loads type labels from a string-array resource, 2
 * a list of years, 3 month labels from a resource, and any other value four fixed rows. Each entry
 * is a StatusInfo holding a label and its position, and getView shows the label and paints the row
 * orange with white text when it is the selected row. The type, year and month setters overwrite
 * rows 1 to 3 of the fixed list and redraw, while setSelectedIndex changes only the highlight and
 * shows on the next redraw.
 */
package com.nornetro.android.app.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornetro.android.app.R;
import com.nornetro.android.app.model.StatusInfo;

import java.util.ArrayList;
import java.util.Calendar;

public class FilterListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<StatusInfo> items;
	/**
	 * Chooses which list the constructor builds and, when 0, turns on the fixed-row colouring in
	 * getView.
	 */
	private int filterType;
	/**
	 * Position drawn highlighted; it starts at 2 and changes only through setSelectedIndex.
	 */
	private int selectedIndex;
	/**
	 * Year labels shared by the year list and positionForYear; index 0 holds the all-years label,
	 * which is not a number.
	 */
	private String[] years;

	public FilterListAdapter(Context context, int type) {
		// Build years
		int current = Calendar.getInstance().get(Calendar.YEAR);
		// With current year Y, range is Y - 1969, so the array holds the all-years label followed
		// by Y, Y - 1 and so on, one year less per index.
		int range = current - 1969;
		years = new String[range];
		years[0] = "All Years";
		for (int i = 1; i < range; i++) {
			// Index i gets current - i + 1, so index 1 is the current year itself.
			years[i] = String.valueOf(current - i + 1);
		}
		// inflater
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// type
		filterType = type;
		// item
		items = new ArrayList<StatusInfo>();
		switch (filterType) {
		case 1:
			// Add type filter
			addTypeFilters();
			break;
			case 2:
			// Add Year filter
			addYearFilters();
			break;
			case 3:
				// Add month filter
				addMonthFilters();
				break;
		// Any type other than 1, 2 or 3 gets the four fixed rows, but getView gives them the
		// special colouring only when the type is 0.
		default:
			// Add other sections
			addDefaultFilters();
			break;
		}
		// selected index
		selectedIndex = 2;
	}

	/**
	 * The row order is relied on: setTypeFilter, setYearFilter and setMonthFilter overwrite
	 * indexes 1, 2 and 3, and getView always highlights those three rows for type 0.
	 */
	private void addDefaultFilters() {
		items.add(new StatusInfo("Documents Of The Day",
				0, "todayfilter"));
		items.add(new StatusInfo("All Types", 1,
				"typesfilter"));
		items.add(new StatusInfo("All Years", 2,
				"yearsfilter"));
		items.add(new StatusInfo("All Months", 3,
				"monthsfilter"));
	}

	private void addTypeFilters() {
		// Labels are read through the inflater's context, so the inflater must already be set, as
		// the constructor does before building the list.
		String[] types = inflater.getContext().getResources()
				.getStringArray(R.array.library_type_filter);
		for (int i = 0; i < types.length; i++) {
			items.add(new StatusInfo(types[i], i, null));
		}
	}

	private void addYearFilters() {
		for (int i = 0; i < years.length; i++) {
			items.add(new StatusInfo(years[i], i, null));
		}
	}

	// Return position in the list for a specific year
	public int positionForYear(int year) {
		// Starts at 1 because Integer.valueOf could not parse the all-years label at index 0; a
		// year outside the built range gives -1.
		for (int i = 1; i < years.length; i++) {
			if (year == Integer.valueOf(years[i])) {
				return i;
			}
		}
		return -1;
	}

	private void addMonthFilters() {
		String[] months = inflater.getContext().getResources()
				.getStringArray(R.array.library_month_filter);
		for (int i = 0; i < months.length; i++) {
			items.add(new StatusInfo(months[i], i, null));
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// A position below 0 or at or past the size returns null instead of throwing.
		return items == null || position < 0 || position > items.size() - 1 ? null
				: items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Get view class
	 * 
	 * @param position
	 *            view position in the adapter
	 * @param convertView
	 *            recycled view
	 * @param parent
	 *            parent viewgroup
	 * 
	 * @return inflated view for current position
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// View integration
		ViewHolder holder;
		// A fresh row is inflated and tagged with a new holder; a recycled row takes back the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.filter_list_item, parent, false);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Find and cache view elements
		holder.label = (TextView) convertView.findViewById(R.id.filterText);

		// If defalt filter, we'e got some special handling
		if (filterType == 0) {
			// For type 0, rows 1 to 3 show the chosen filter values and are always drawn as
			// selected, and only row 0 follows selectedIndex.
			if (position == 2 || position == 1 || position == 3) {
				((RelativeLayout) holder.label.getParent())
						.setBackgroundColor(ContextCompat.getColor(
								inflater.getContext(), R.color.main_orange));
				holder.label.setTextColor(ContextCompat.getColor(
						inflater.getContext(), android.R.color.white));
			} else if (position == 0) {
				if (selectedIndex == position) {
					((RelativeLayout) holder.label.getParent())
							.setBackgroundColor(ContextCompat.getColor(
									inflater.getContext(),
									R.color.main_orange));
					holder.label.setTextColor(ContextCompat.getColor(
							inflater.getContext(), android.R.color.white));
				} else {
					((RelativeLayout) holder.label.getParent())
							.setBackgroundColor(ContextCompat.getColor(
									inflater.getContext(),
									android.R.color.white));
					holder.label.setTextColor(ContextCompat.getColor(
							inflater.getContext(), android.R.color.black));
				}
			} else {
				if (selectedIndex == position) {
					((RelativeLayout) holder.label.getParent())
							.setBackgroundColor(ContextCompat.getColor(
									inflater.getContext(),
									R.color.main_orange));
					holder.label.setTextColor(ContextCompat.getColor(
							inflater.getContext(), android.R.color.white));
				} else {
					((RelativeLayout) holder.label.getParent())
							.setBackgroundColor(ContextCompat.getColor(
									inflater.getContext(),
									android.R.color.white));
					holder.label.setTextColor(ContextCompat.getColor(
							inflater.getContext(), android.R.color.black));
				}
			}
			holder.label.setText(items.get(position).getLabel());
		} else {
			// selection state
			if (selectedIndex == position) {
				((RelativeLayout) holder.label.getParent())
						.setBackgroundColor(ContextCompat.getColor(
								inflater.getContext(), R.color.main_orange));
				holder.label.setTextColor(ContextCompat.getColor(
						inflater.getContext(), android.R.color.white));
			} else {
				((RelativeLayout) holder.label.getParent())
						.setBackgroundColor(ContextCompat.getColor(
								inflater.getContext(), android.R.color.white));
				holder.label.setTextColor(ContextCompat.getColor(
						inflater.getContext(), android.R.color.black));
			}
			// Set label
			holder.label.setText(items.get(position).getLabel());
		}
		// Return view
		return convertView;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void setTypeFilter(String filter) {
		// Replaces the types row with the new label and value 0, keeping its tag string so the row
		// is still the types entry.
		items.set(1, new StatusInfo(filter, 0, "typesfilter"));
		refresh();
	}

	public void setYearFilter(String filter) {
		items.set(2, new StatusInfo(filter, 0, "yearsfilter"));
		refresh();
	}

	public void setMonthFilter(String filter) {
		items.set(3, new StatusInfo(filter, 0, "monthsfilter"));
		refresh();
	}

	/**
	 * Does not redraw; callers call refresh afterwards for the new highlight to appear.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * View holder
	 */
	static class ViewHolder {
		/** Filter label */
		TextView label;;
	}
}
