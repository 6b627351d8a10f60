/*
 * Adapter for the wallpaper grid. Each cell loads its image through one xUtils BitmapUtils and
 * shows a check mark when its wallpaper is chosen. The list is held by reference, so callers
 * change the chosen flags in place and call updata() to redraw.
 */
package com.android.nmc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.manager.BitmapHelp;
import com.android.model.Wallpaper;
import com.android.nmc.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

/**
 * 壁纸选择 grid: each cell shows the wallpaper file, with the iv_check mark on the chosen one.
 */
public class VerticalAdapter extends BaseAdapter {

	private ArrayList<Wallpaper> list;
	private LayoutInflater inflater;
	private BitmapUtils bitmapUtils;

	public VerticalAdapter(ArrayList<Wallpaper> list, Context context) {
		this.list = list;
		inflater = LayoutInflater.from(context);
		// One BitmapUtils, obtained once, loads the image for every cell.
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
	}

	/**
	 * Redraws the grid after the chosen flags of the list changed.
	 */
	public void updata() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The list is read live, so its size must not change without a redraw following.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_wallpapegridview_layout, parent, false);
			holder = new Holder();
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Wallpaper item = list.get(position);
		// The image path is passed on every bind, so a reused cell is given the new wallpaper
		// rather than keeping the old one.
		bitmapUtils.display(holder.iv, item.getImageuri());
		// The mark is set either way on each bind; otherwise a reused cell that belonged to the
		// chosen wallpaper would keep its check mark.
		holder.iv_check.setVisibility(item.isChosen() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class Holder {
		ImageView iv;
		ImageView iv_check;
	}
}
