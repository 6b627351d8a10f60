/*
 * Shows a list of strings as rows from shopname_item, each with one text and one arrow icon,
 * cached through a Holder tag. The arrow picks a blue, gold or red drawable from the theme number
 * that CacheManager stores under "color", read again on each bind. updateList replaces the list
 * reference, and the list redraws only after notifyDataSetChanged.
 */
package com.android.nmc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.nmc.R;
import com.android.nmc.base.BaseApp;
import com.android.nmc.base.BaseConst;

import java.util.List;

public class ShopNameAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Must be non-null, since getCount calls size() on it.
	 */
	private List<String> list;
	
	public ShopNameAdapter(List<String> list, Context context) {
		this.list = list;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void updateList (List<String> list) {
		this.list = list;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			// Inflating with a null parent means the root layout params in shopname_item are not
			// applied.
			convertView = LayoutInflater.from(BaseApp.getAppContext()).inflate(R.layout.shopname_item, null);
			holder.shopname_item_txt = (TextView) convertView.findViewById(R.id.shopname_item_txt);
			holder.shopname_item_image = (ImageView) convertView.findViewById(R.id.shopname_item_image);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.shopname_item_txt.setText(list.get(position));
		// The default is 0. If no constant matches, a recycled row keeps the icon it had before.
		int color = CacheManager.getInstance().getShare("color", 0);
		if (color == BaseConst.COLOR_BLUE){
			holder.shopname_item_image.setImageResource(R.drawable.icon_right_blue);
		}else if (color == BaseConst.COLOR_GOLD){
			holder.shopname_item_image.setImageResource(R.drawable.icon_right_gold);
		}else if (color == BaseConst.COLOR_RED) {
			holder.shopname_item_image.setImageResource(R.drawable.icon_right_red);
		}
		return convertView;
	}

	class Holder {
		TextView shopname_item_txt;
		ImageView shopname_item_image;
	}

}
