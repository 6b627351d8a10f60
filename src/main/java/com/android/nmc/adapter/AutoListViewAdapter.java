/*
 * Supplies rows for a list of Car4sshop entries, showing each name in black beside an arrow icon
 * in the stored theme color. The list is set through setShopList and may be null, in which case
 * the adapter reports no rows.
 */
package com.android.nmc.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.model.Car4sshop;
import com.android.nmc.R;
import com.android.nmc.base.BaseApp;
import com.android.nmc.base.BaseConst;

import java.util.List;

public class AutoListViewAdapter extends BaseAdapter {
	List<Car4sshop> list;

	/**
	 * Read once when the adapter is created, so a later theme change only shows in a newly built
	 * adapter.
	 */
	private int colors = CacheManager.getInstance().getShare("color", 0);

	public void setShopList(List<Car4sshop> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Fresh rows are inflated and their view lookups cached in a Holder tag; recycled rows
		// reuse that tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(BaseApp.getAppContext()).inflate(R.layout.item_expand,null);
			holder.expand_item_txt = (TextView) convertView.findViewById(R.id.expand_item_txt);
			holder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
			holder.iv_right = (ImageView) convertView.findViewById(R.id.expand_item_image);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.expand_item_txt.setTextColor(Color.BLACK);
		holder.expand_item_txt.setText(list.get(position).getName());
		// When the stored color matches none of the three constants, the icon keeps whatever the
		// layout or the recycled row last set.
		if (colors == BaseConst.COLOR_BLUE) { // 蓝色
			holder.iv_right.setImageResource(R.drawable.icon_right_blue);
		} else if (colors == BaseConst.COLOR_GOLD) {// 黄色
			holder.iv_right.setImageResource(R.drawable.icon_right_gold);
		} else if (colors == BaseConst.COLOR_RED) {// 红色
			holder.iv_right.setImageResource(R.drawable.icon_right_red);
		}
		return convertView;
	}

	class Holder {
		TextView expand_item_txt;
		TextView tv_number;
		ImageView iv_right;
	}
}
