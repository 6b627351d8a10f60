/*
 * Lists provinces by name for the city search, one TextView per row. Rows are reused, with the
 * TextView itself stored as each row's tag.
 */
package com.android.nmc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.model.Province;
import com.android.nmc.R;

import java.util.ArrayList;

/**
 * 省市搜索结果 适配器: one province name a row.
 */
public class SearchCityAdapter extends BaseAdapter {

	/**
	 * Held by reference, so changes made by the caller show up after notifyDataSetChanged.
	 */
	private ArrayList<Province> list;
	private LayoutInflater inflater;

	public SearchCityAdapter(ArrayList<Province> list, Context context) {
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the Province, so a click handler can read both its id and its name.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv_name;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_searchcity, parent, false);
			tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			// With a single view per row, the TextView itself serves as the tag, so no holder
			// class is needed.
			convertView.setTag(tv_name);
		} else {
			tv_name = (TextView) convertView.getTag();
		}
		tv_name.setText(list.get(position).getProvName());
		return convertView;
	}
}
