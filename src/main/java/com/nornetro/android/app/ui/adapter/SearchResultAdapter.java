/*
 * Lists search results as one text row each, showing a PageInfo's title followed by its getWidth
 * value. The result list is handed in with setResults and drawn after refresh.
 */
package com.nornetro.android.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nornetro.android.app.R;
import com.nornetro.android.app.model.PageInfo;

import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter {

	private LayoutInflater		inflater;
	private ArrayList<PageInfo>	results;

	public SearchResultAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the caller's list by reference; call refresh afterwards to redraw.
	 */
	public void setResults(ArrayList<PageInfo> data) {
		this.results = data;
	}

	public void refresh() {
		// With no results set there is nothing to redraw, and getCount already reports 0.
		if (this.results != null) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return this.results == null ? 0 : this.results.size();
	}

	@Override
	public Object getItem(int position) {
		return this.results != null && position < this.results.size() ? this.results.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// All rows share id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.search_item, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.sText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Example: title Intro with getWidth 7 gives "Intro... (#7)".
		holder.text.setText(this.results.get(position).getTitle() + "... (#" + this.results.get(position).getWidth() + ")");
		return convertView;
	}

	static class ViewHolder {
		TextView	text;
	}

}
