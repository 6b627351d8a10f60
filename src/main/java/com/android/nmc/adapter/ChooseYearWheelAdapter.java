/*
 * Feeds a wheel picker with year strings, each row showing the year and a flag icon chosen from a
 * parallel list of download markers. Both lists are read at the same index, so a non-null
 * isDownload needs at least as many entries as yearList.
 */
package com.android.nmc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.nmc.R;
import com.android.view.wheel.AbstractWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChooseYearWheelAdapter extends AbstractWheelAdapter {
	private Context mcontext;
	public List<String> list_year = new ArrayList<String>();
	public ArrayList<Integer> list_isDownload = new ArrayList<Integer>();

	public ChooseYearWheelAdapter(Context context , List<String> yearList, ArrayList<Integer> isDownload) {
		mcontext = context;
		list_isDownload = isDownload;
		list_year = yearList;
	}

	@Override
	public int getItemsCount() {
		return list_year.size();
	}

	@Override
	public View getItem(final int index, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(mcontext).inflate(R.layout.item_choose_year, null);
			holder = new ViewHolder();
			holder.mYear = (TextView) view.findViewById(R.id.choose_year_txt);
			holder.mFlag = (ImageView) view.findViewById(R.id.choose_year_flags);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.mYear.setText(list_year.get(index));
		// A null marker list hides the flag; otherwise a marker of 1 shows choosecar_n and any
		// other value shows choosecar_s.
		if (list_isDownload == null) {
			holder.mFlag.setVisibility(View.GONE);
		} else {
			if (list_isDownload.get(index) == 1) {
				holder.mFlag.setImageResource(R.drawable.choosecar_n);
			} else {
				holder.mFlag.setImageResource(R.drawable.choosecar_s);
			}
		}
		return view;
	}

	class ViewHolder {

		TextView mYear;

		ImageView mFlag;
	}

}
