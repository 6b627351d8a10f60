/*
 * Auto-scrolling carousel list that enlarges the middle visible row and makes it clickable.
 * setAdapter reads the real item count from a CycleAdapter and jumps to a far-off start position.
 * startSmoothScroll posts a runnable that scrolls one full data cycle forward, and the scroll
 * listener posts it again each time scrolling goes idle, until stopSmoothScroll sets isClick. The
 * centre row is chosen in onScroll, which uses lastview, lastcount and lastfirst to undo the
 * previous row's scale and click handler before picking a new one. A tap on the centre row reports
 * its real data index and stops scrolling.
 */
package com.android.nmc.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.nmc.adapter.CycleAdapter;

// 自动循环的ListView
public class SmoothCycleListview extends ListView
{
    /**
     * Visible item count and first visible position at the last onScroll; the centre row is
     * picked again only when one of them changes.
     */
    private int lastcount;
    private int lastfirst;
    /**
     * The row that is currently enlarged and holds the click handler; onScroll resets it before
     * choosing another row, so a reused row view does not keep the 1.1 scale.
     */
    private View lastview;
    private final static float SCALE = 1.1f;
    /**
     * Duration in milliseconds of one automatic pass; each pass moves forward by size rows, so the
     * scrolling speed depends on the data length.
     */
    private final static int duration = 60000;
    private final static int dividerheight = 60;
    /**
     * Real data length from CycleAdapter.getRealSize; it is set only when the adapter is a
     * CycleAdapter, and it is used both to map list positions back to data indices and as the
     * distance of each scroll pass.
     */
    private int size;
    private onSelectedItemClick itemClickListener;
    private long lastclick;

    public void setonSelectedItemClick(onSelectedItemClick itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }

    public SmoothCycleListview(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public SmoothCycleListview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SmoothCycleListview(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * 初始化界面，滚动监听
     * 
     * @param context
     */
    private void init(Context context)
    {
        setOnScrollListener(new OnScrollListener()
        {
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    // Idle means a pass has finished or the user has let go; the next pass is
                    // posted unless stopSmoothScroll has set isClick, so without a stop the loop
                    // continues indefinitely.
                    if (!isClick)
                    {
                        post(runnable);
                    }

                }
            }

            /**
             * 是否放大控件，当屏幕滚动时 firstVisibleItem：当前屏幕显示的第一个的item的序号
             * visibleItemCount：当前屏幕显示的区域中item的个数
             * totalItemCount：ListView的item总个数
             */
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // 是否放大控件，当屏幕滚动时
                if (lastcount != visibleItemCount || lastfirst != firstVisibleItem)
                {
                    // Returns the old centre row to normal size and removes its click handler, so
                    // it no longer responds to taps.
                    if (lastview != null)
                    {
                        lastview.setScaleX(1.0f);
                        lastview.setScaleY(1.0f);
                        lastview.setOnClickListener(null);
                    }
                    // getChildAt counts from the first visible child, so visibleItemCount / 2 is
                    // the middle row; with 5 rows visible it is child 2.
                    lastview = getChildAt(visibleItemCount / 2);
                    // 相当于lastView.ScaleX
                    lastview.setScaleX(SCALE);
                    // 相当于lastView.ScaleY
                    lastview.setScaleY(SCALE);

                    // Maps the centre row's list position back to a data index; for example, first
                    // visible 12, 5 visible rows and size 7 give (2 + 12) % 7 = 0.
                    final int realposition = (visibleItemCount / 2 + firstVisibleItem) % size;
                    lastview.setOnClickListener(new android.view.View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (itemClickListener != null)
                            {
                                itemClickListener.onSelectedItemClick(realposition);
                                // Stopping after the callback sets isClick, so the idle event
                                // caused by this stop does not start a new pass.
                                stopSmoothScroll();
                            }
                        }
                    });
                }
                lastcount = visibleItemCount;
                lastfirst = firstVisibleItem;
            }
        });
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        // The transparent 60 px gaps separate rows without drawing a line.
        setDividerHeight(dividerheight);
    }

    private Runnable runnable = new Runnable()
    {

        @Override
        public void run()
        {
            // Brings the row that is size positions past the current first row to the top over 60
            // s, which is one full data cycle; for example, first 1073741824 and size 5 target
            // 1073741829.
            smoothScrollToPositionFromTop(getFirstVisiblePosition() + size, 0, duration);
        }
    };
    private boolean isClick;
    private boolean isScroll;

    /**
     * 适配数据
     * 
     * @param adapter
     */
    public void setAdapter(android.widget.ListAdapter adapter)
    {
        if (adapter instanceof CycleAdapter)
        {
            size = ((CycleAdapter) adapter).getRealSize();// 获取数据的实际长度
        }
        super.setAdapter(adapter);
        // setSelection runs after super.setAdapter so that the jump applies to the new data.
        setSelection(1073741824);// 从中间位置开始，可向两个方向滚动
    };

    // 开始自动滚动
    public void startSmoothScroll()
    {
        // isClick is cleared before posting so that the idle callback after this pass keeps
        // posting further passes; isScroll only reports the state through isScroll().
        isClick = false;
        post(runnable);
        isScroll = true;
    }

    // 停止自动滚动
    public void stopSmoothScroll()
    {
        // Removes a pass that has not started yet and ends the one running; isClick keeps the
        // idle callback from posting the next one.
        isClick = true;
        removeCallbacks(runnable);
        smoothScrollBy(0, 0);
        isScroll = false;
    }

    // 是否是自动滚动
    public boolean isScroll()
    {
        return isScroll;
    }

    // 当传动的item条目被选中时的接口回调
    public interface onSelectedItemClick
    {
        /**
         * Receives the data index (list position modulo size) of the centre row that was tapped.
         */
        void onSelectedItemClick(int position);
    }
}
