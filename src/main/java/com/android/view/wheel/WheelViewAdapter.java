package com.android.view.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Interface for wheel view adapter.
 */
public interface WheelViewAdapter {

    /**
     * Get the number of items in the wheel adapter.
     * @return the count of wheel items.
     */
    int getItemsCount();

    /**
     * Get a View that displays the data at the specified position in the data set.
     * @param index the item index.
     * @param convertView the old view to reuse if possible.
     * @param parent the parent that this view will be attached to.
     * @return the item view
     */
    View getItem(int index, View convertView, ViewGroup parent);

    /**
     * Get a View that displays a default item.
     * @param convertView the old view to reuse if possible.
     * @param parent the parent that this view will be attached to.
     * @return the default item view
     */
    View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     * @param observer the observer to be registered.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this adapter.
     * @param observer the observer to be unregistered.
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
