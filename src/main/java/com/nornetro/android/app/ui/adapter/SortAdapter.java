/*
 * Offers a fixed list of six sort options, each a title with a direction subtitle, and marks the
 * chosen one with a checkmark. selectedPosition starts at -1, so no row is checked until a caller
 * sets it. setSelectedPosition does not redraw, so callers follow it with refresh.
 */
package com.nornetro.android.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornetro.android.app.R;
import com.nornetro.android.app.model.SortItem;

import java.util.ArrayList;

public class SortAdapter extends BaseAdapter {

	private LayoutInflater	inflater;
	private ArrayList<SortItem> sortItems;
	private int selectedPosition;

	public SortAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		// -1 matches no row position.
		this.selectedPosition = -1;
		this.sortItems = new ArrayList<>();
		addSortItems();
	}
	
	private void addSortItems() {
		// Each option's third argument equals its list position, 0 to 5.
		this.sortItems.add(new SortItem("Publication Name", "A...Z", 0));
		this.sortItems.add(new SortItem("Publication Name", "Z...A", 1));
		this.sortItems.add(new SortItem("Date inserted to Readpoint", "Oldest...Newest", 2));
		this.sortItems.add(new SortItem("Date inserted to Readpoint", "Newest...Oldest", 3));
		this.sortItems.add(new SortItem("Date inserted to Library", "Oldest...Newest", 4));
		this.sortItems.add(new SortItem("Date inserted to Library", "Newest...Oldest", 5));
	}

	@Override
	public int getCount() {
		return this.sortItems == null ? 0 : this.sortItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position below 0 or past the last index, for example 6.
		return this.sortItems != null && position >= 0 && position <= this.sortItems.size() -1 ? this.sortItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void refresh() {
		notifyDataSetChanged();
	}
	
	/**
	 * Only stores the value; the checkmark moves on the next redraw, such as after refresh.
	 */
	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}
	
	public int getSelectedPosition() {
		return this.selectedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.sort_list_item, parent, false);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Looked up on every call, including for recycled rows.
		holder.smallText = (TextView) convertView.findViewById(R.id.sortSmallText);
		holder.largeText = (TextView) convertView.findViewById(R.id.sortTextLarge);
		holder.checkmark = (ImageView) convertView.findViewById(R.id.actionview);
		holder.smallText.setText(this.sortItems.get(position).getSubtitle());
		holder.largeText.setText(this.sortItems.get(position).getTitle());
		// Only the row at selectedPosition shows the checkmark. GONE, unlike INVISIBLE, frees the
		// checkmark's space in the other rows.
		if (this.selectedPosition == position) {
			holder.checkmark.setVisibility(View.VISIBLE);
		} else {
			holder.checkmark.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	static class ViewHolder {
		TextView smallText;
		TextView largeText;
		ImageView checkmark;
	}

}
