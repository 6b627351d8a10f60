/*
 * Backs a list of text rows from a title array, optionally with a parallel number array shown as a
 * badge. Rows come from item_expand, inflated with the app context and cached through a Holder
 * tag. The arrow icon follows the color theme stored in CacheManager under "color". updatalist
 * swaps both arrays; as with any BaseAdapter, the list redraws only after notifyDataSetChanged.
 */
package com.android.nmc.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.base.BaseApp;

import java.util.ArrayList;

public class ListViewAdapter extends BaseAdapter {

	private String[] title;
	/**
	 * Stays null with the one-argument and ArrayList constructors. When set, it is indexed by the
	 * same position as title, so it needs at least as many entries.
	 */
	private String[] number;
	
	public ListViewAdapter(String[] title) {
		this.title = title;
	}
	
	public ListViewAdapter(String[] title, String[] number) {
		this.title = title;
		this.number = number;
	}
	
	/**
	 * Copies the list into a new array, so later changes to instantList do not reach this adapter.
	 */
	public ListViewAdapter(ArrayList<String> instantList) {
		title = new String[instantList.size()];
		for (int i=0; i<instantList.size(); i++){
			title[i] = instantList.get(i);
		}
	}
	@Override
	public int getCount() {
		return title.length;
	}

	@Override
	public Object getItem(int position) {
		// getItem returns null and every id is 0, so callers must look rows up by position in
		// title.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(BaseApp.getAppContext()).inflate(R.layout.item_expand, null);
			holder.expand_item_txt = (TextView)convertView.findViewById(R.id.expand_item_txt);
			holder.tv_number = (TextView)convertView.findViewById(R.id.tv_number);
			holder.expand_item_image = (ImageView)convertView.findViewById(R.id.expand_item_image);
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		holder.expand_item_txt.setText(title[position]);
		// The theme is read again on every bind, with 0 as the default. If the value matches none
		// of the three constants, the image keeps what the layout or the row's previous binding
		// set.
		int color = CacheManager.getInstance().getShare("color", 0);
		if (color == BaseConst.COLOR_BLUE){
			holder.expand_item_image.setImageResource(R.drawable.icon_right_blue);
		}else if (color == BaseConst.COLOR_GOLD){
			holder.expand_item_image.setImageResource(R.drawable.icon_right_gold);
		}else if (color == BaseConst.COLOR_RED) {
			holder.expand_item_image.setImageResource(R.drawable.icon_right_red);
		}
		// Without numbers, the badge visibility is left as the layout or an earlier binding set
		// it.
		if (number != null ) {
			holder.tv_number.setVisibility(View.VISIBLE);
			// Each entry must parse as an int or parseInt throws; "150" shows "99+" and "7" shows
			// "7".
			if (Integer.parseInt(number[position]) > 99) {
				holder.tv_number.setText("99+");
			}else {
				holder.tv_number.setText(number[position]);
			}
			
		}
		return convertView;
	}
	
	public void updatalist(String[] title, String[] number) {
		this.title = title;
		this.number = number;
	}
	
	class Holder {
		TextView expand_item_txt, tv_number;
		ImageView expand_item_image;
	}
}
