/*
 * Lays out a single horizontal row of items, three per view width, that scrolls sideways. A
 * GridView sits inside a LinearLayout inside this scroll view. setAdatper waits for the next
 * global layout so the real width is known, then sets the adapter, column width, spacing, and a
 * column count equal to the item count. The padding field is converted to pixels once in init and
 * serves as both the edge allowance and the spacing between items.
 */
package com.android.nmc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HorizontalGridView extends HorizontalScrollView {

    private GridView gridview;
    /**
     * Holds 5 until init runs and a pixel value afterwards, e.g. 5 × density 3.0 = 15.
     */
    private int padding = 5;

    public HorizontalGridView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LinearLayout container = new LinearLayout(context);
        this.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        gridview = new GridView(context);
        gridview.setGravity(Gravity.CENTER);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // The cast truncates, so a density of 1.5 gives 7 pixels rather than 7.5.
        padding = (int) (padding * dm.density);

        container.addView(gridview);
    }

    public void setAdatper(final BaseAdapter adapter) {
        ViewTreeObserver observer = this.getViewTreeObserver();
        // size the grid once the view's width is known: three items per screen width
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first so the sizing runs only once per setAdatper call,
                // on the first layout after it.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = HorizontalGridView.this.getWidth();

                gridview.setAdapter(adapter);

                int size = adapter.getCount();
                // For example, with width 1080 and padding 15, item_width = (1080 - 30) / 3 = 350.
                // With 5 items, gridviewWidth = 5 × (15 + 350) = 1825, which is wider than the
                // view, so it scrolls. An empty adapter gives a width of 0.
                int item_width = (width - padding * 2) / 3;
                int gridviewWidth = size * (padding + item_width);

                // The explicit width makes the grid as wide as all its columns together, which is
                // what gives the outer scroll view something to scroll.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LayoutParams.MATCH_PARENT);
                gridview.setLayoutParams(params);
                gridview.setColumnWidth(item_width);
                gridview.setHorizontalSpacing(padding);
                gridview.setStretchMode(GridView.NO_STRETCH);
                // Setting one column per item puts every item in a single row.
                gridview.setNumColumns(size);
            }
        });
    }
}
