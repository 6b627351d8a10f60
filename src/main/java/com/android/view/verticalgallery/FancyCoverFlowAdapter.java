package com.android.view.verticalgallery;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of a FancyCoverFlow: subclasses build their items in getCoverFlowItem.
 */
public abstract class FancyCoverFlowAdapter extends BaseAdapter {

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		return getCoverFlowItem(position, convertView, parent);
	}

	/**
	 * Gives the item view at position, reusing reusableView when it is not null.
	 */
	public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);
}
