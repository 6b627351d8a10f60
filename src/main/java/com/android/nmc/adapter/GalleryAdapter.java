/*
 * Feeds a Gallery an endlessly repeating strip of pictures. Whenever the list has items the count
 * is Integer.MAX_VALUE, and every position is folded back into the list with position % len. Each
 * picture loads through BitmapUtils from the base picture path plus the item's file name, with the
 * car drawable shown while loading or on failure.
 */
package com.android.nmc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.android.model.InterPic;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class GalleryAdapter extends BaseAdapter {

	private Context context;
	private List<InterPic> list;
	BitmapUtils bitmapUtils;
	/**
	 * Fixed at construction from list.size() and left at 0 for a null list; the modulo steps below
	 * divide by it.
	 */
	private int len;

	/**
	 * 
	 * @param list
	 *            图片的集合
	 * @param context
	 */
	public GalleryAdapter(List<InterPic> list, Context context) {
		this.list = list;
		this.context = context;
		bitmapUtils = new BitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.car);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.car);
		if (list != null) {
			len = list.size();
		}
	}

	@Override
	public int getCount() {
		if (list == null || list.size() <= 0)
			return 0;
		// The huge count lets the strip scroll as if without end; with 3 pictures, position 7 maps
		// to item 7 % 3 = 1.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position % len);
	}

	@Override
	public long getItemId(int position) {
		// Positions below len are their own id, higher ones wrap; with len 3, position 5 gives id
		// 2.
		return position >= len ? position % len : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call builds a new ImageView for the wrapped position.
		position = position % len;
		ImageView imageView = new ImageView(context);
		// 设置图片
		bitmapUtils.display(
				imageView,
				new StringBuilder(String.valueOf(BaseConst.getPacturePath())).append(
						list.get(position).getPic_file()).toString());
		// 设置图片库的参数
		imageView.setLayoutParams(new Gallery.LayoutParams(180, 130));
		// 设置图片显示模式
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// 设置边距
		imageView.setPadding(5, 5, 5, 5);
		imageView.setBackgroundResource(R.drawable.gallery_bg_selector);
		return imageView;
	}

	/**
	 * 
	 * @param focused
	 *            中间
	 * @param offset
	 *            偏移量
	 */
	public float getScale(boolean focused, int offset) {
		// Halves the scale for each step away from the center: offset 0 gives 1.0, ±1 gives 0.5,
		// ±2 gives 0.25; focused does not change the result.
		return Math.max(0, 1.0f / (float) Math.pow(2.0, Math.abs(offset)));
	}

}
