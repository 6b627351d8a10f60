/*
 * Lists Page entries with name, description, picture and a favorite star, inflated from item_quick
 * and cached through a Holder tag. The constructor takes the car picture list from PackageManager.
 * When one of those pictures is flagged as the overview, row 0 shows that picture in place of the
 * first page. A click on the star flips the page's collect state on the Page object itself, so
 * anyone reading getMlist later sees the toggled value.
 */
package com.android.nmc.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.manager.BitmapHelp;
import com.android.manager.PackageManager;
import com.android.model.InterPic;
import com.android.model.Page;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.view.FavoriteStar;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class QuickAdapter extends BaseAdapter {

	private ArrayList<Page> mlist;
	private Context context;
	BitmapUtils bitmapUtils;
	/**
	 * Read once in the constructor; getOverviewIndex scans this list on every call.
	 */
	private List<InterPic> mInterPics;

	public QuickAdapter(ArrayList<Page> list, Context context) {
		this.setMlist(list);
		this.context= context;
		mInterPics=PackageManager.getInstance().getList_interpic_car();
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.quick_im);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.quick_im);
	}

	/**
	 * The count is mlist's size even when the overview takes row 0, so the first page is hidden
	 * rather than pushed down a row.
	 */
	public int getCount() {

		return getMlist().size();
	}

	public Object getItem(int index) {

		return getMlist().get(index);
	}

	public long getItemId(int index) {
		return index;
	}

	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_quick, null);
			holder.txt_name = (TextView) convertView.findViewById(R.id.quick_txt_name);
			holder.txt_desc = (TextView) convertView.findViewById(R.id.quick_txt_desc);
			holder.quick_image = (ImageView) convertView.findViewById(R.id.quick_image);
			holder.myFavorite = (FavoriteStar) convertView.findViewById(R.id.collection);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// With an overview picture present, row 0 shows it in place of mlist.get(0), with no star
		// and no description.
		if (position == 0&&getOverviewIndex()>-1) {
			holder.txt_name.setText("概览图");
			holder.txt_desc.setText("");
			holder.myFavorite.setVisibility(View.GONE);
			// getOverviewIndex scans the picture list twice here, once for the check and once for the
			// index.
			bitmapUtils.display(holder.quick_image, BaseConst.getPacturePath()+mInterPics.get(getOverviewIndex()).getPic_file());
		} else {
			
			final Page item = getMlist().get(position);
			// The star is made visible again because a recycled row may come from row 0, where it
			// was hidden.
			holder.myFavorite.setVisibility(View.VISIBLE);
			holder.txt_name.setText(item.getResource_name());
			holder.txt_desc.setText(item.getResource_desc());
			holder.myFavorite.setChecked(item.getCollect_state());
			// Each bind sets a new listener that replaces the one from the row's previous
			// position. It captures this item and position, so a click acts on the page shown now.
			holder.myFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					item.setCollect_state(!item.getCollect_state());
					// The item was already changed in place; this set only puts the same object
					// back at its position.
					getMlist().set(position, item);
					Log.e("BaseAdapter", "mlist "+getMlist().toString());
				}
			});
			bitmapUtils.display(holder.quick_image, BaseConst.getPacturePath()+item.getPic_file());
		}
		return convertView;
	}

	class Holder {
		TextView txt_name;
		TextView txt_desc;
		ImageView quick_image;
		FavoriteStar myFavorite;
	}

	public ArrayList<Page> getMlist() {
		return mlist;
	}

	public void setMlist(ArrayList<Page> mlist) {
		this.mlist = mlist;
	}
	/**
	 * Returns the first index whose is_overview equals "1", or -1 when there is none.
	 * "1".equals(...) also handles a null field.
	 */
	public int getOverviewIndex(){
		int i;
		for (i = 0; i < mInterPics.size(); i++) {
			if ("1".equals(mInterPics.get(i).getIs_overview())) {
				return i;
				
			}
		}
		return -1;
	}

}
