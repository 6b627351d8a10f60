package com.android.nmc.adapter;

import android.widget.ListAdapter;

/**
 * An adapter for SmoothCycleListview: it reports a huge count for endless scrolling and maps a
 * row to its data by position modulo getRealSize().
 */
public interface CycleAdapter extends ListAdapter {

	/**
	 * The number of data items; must be above 0 before the list scrolls.
	 */
	int getRealSize();
}
