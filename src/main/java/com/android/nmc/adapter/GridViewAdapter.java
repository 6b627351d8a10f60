/*
 * Adapter for a grid in which each cell shows an icon above a title. It reads two parallel lists
 * and reuses cell views through a Holder.
 */
package com.android.nmc.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.nmc.R;

import java.util.ArrayList;

/**
 * 车灯 grid of LightActivity. title and icon run parallel: cell i shows icon i above title i.
 */
public class GridViewAdapter extends BaseAdapter {

	private ArrayList<String> title;
	private ArrayList<Drawable> icon;

	public GridViewAdapter(ArrayList<String> title, ArrayList<Drawable> icon) {
		this.title = title;
		this.icon = icon;
	}

	@Override
	public int getCount() {
		// The count comes from title alone, so icon must be at least as long; otherwise getView
		// throws IndexOutOfBoundsException for cells past the end of icon.
		return title.size();
	}

	@Override
	public Object getItem(int position) {
		return title.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are stable only while the lists keep their order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			// Inflating with the parent but false takes the grid's layout parameters without
			// attaching the view; the grid attaches it itself.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_light, parent, false);
			holder = new Holder();
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.tv = (TextView) convertView.findViewById(R.id.tv);
			// The Holder is stored as the tag, so reused cells skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Both views are set on every bind, so a reused cell shows nothing from its previous
		// position.
		holder.iv.setImageDrawable(icon.get(position));
		holder.tv.setText(title.get(position));
		return convertView;
	}

	class Holder {
		ImageView iv;
		TextView tv;
	}
}
