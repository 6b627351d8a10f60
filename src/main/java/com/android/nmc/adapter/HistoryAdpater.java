/*
 * Shows the user's history records as rows inflated from item_history, reusing rows through a
 * ViewHolder kept as the view tag. Each row shows the size with an MB suffix, the model and year
 * joined by an underscore, an edition label picked from the record type, and a picture loaded from
 * the record's URL. The pictures load through the BitmapUtils that BitmapHelp returns.
 */
package com.android.nmc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.manager.BitmapHelp;
import com.android.model.UserHistory;
import com.android.nmc.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class HistoryAdpater extends BaseAdapter {
	Context context;
	BitmapUtils mBitmapUtils;
	List<UserHistory> list_history ;

	
	public HistoryAdpater(Context context,List<UserHistory> list_history) {
		this.context = context;
		this.list_history = list_history;
		// The loading and failure placeholders set below apply to the instance BitmapHelp returns.
		mBitmapUtils = BitmapHelp.getBitmapUtils(context);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.carmodle);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.carmodle);
	}

	@Override
	public int getCount() {
		return list_history.size();
	}

	@Override
	public Object getItem(int position) {
		return list_history.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		// The four child views are looked up only for a new row. A recycled row reuses the holder
		// from its tag, so every field is set again below for the current position.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_history,
					null);
			mHolder = new ViewHolder();
			mHolder.tv_size = (TextView) convertView.findViewById(R.id.history_tv_filesize);
			mHolder.tv_title = (TextView) convertView.findViewById(R.id.history_tv_name);
			mHolder.myImg = (ImageView) convertView.findViewById(R.id.history_image);
			mHolder.tv_type=(TextView) convertView.findViewById(R.id.history_tv_type);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		//获取当前item
		UserHistory mHistory = list_history.get(position);
		//为view赋值
		mHolder.tv_size.setText((mHistory.getSize())+"MB");//获取文件的大小
		mHolder.tv_title.setText(mHistory.getCarModel()+"_"+mHistory.getCarYear());//拼获取汽车的名称
		
		// Type 0 picks the no-video label and any other value picks the full label; both branches
		// set the text, so a recycled row never keeps the old label.
		if(mHistory.getType()==0){
			mHolder.tv_type.setText("无视频版");
		}else
		{
			mHolder.tv_type.setText("完整版");
			
			}
		// The row's image view is handed the current record's URL on each bind, so a recycled row
		// switches to the new picture.
		mBitmapUtils.display(mHolder.myImg, mHistory.getPicUrl());
		return convertView;
	}

	class ViewHolder {
		TextView tv_size,tv_title,tv_type;
		ImageView myImg;
	}

}
