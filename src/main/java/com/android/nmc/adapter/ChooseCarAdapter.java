/*
 * Drives a ListView of Car entries as an endless, auto-advancing carousel in which the current row
 * is enlarged and in full color while its neighbours are shrunk and greyed. With more than one
 * car, getCount reports Integer.MAX_VALUE and getView folds each position back onto the real list
 * with modulo, so the cars repeat. A Handler steps currentIndex and smooth-scrolls every INTERVAL
 * ms. The scroll listener reads the visible rows to update currentIndex and restyles them through
 * setSelect and setUnselect. setInitPosition places the list, startScroll and stopScroll post and
 * remove the repeating message, and taps report the real list index through onMyItemClick.
 */
package com.android.nmc.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.manager.BitmapHelp;
import com.android.model.Car;
import com.android.nmc.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class ChooseCarAdapter extends BaseAdapter {
    private List<Car> list;
    private Context context;
    private ListView listview;
    private AbsListView.LayoutParams params;
    /**
     * 当前listview滚动到的位置
     */
    private int currentIndex = 1073741824;
    private static final int INTERVAL = 2500;// 控制自动滚动的速度
    private static final float SCALE = 1.2f;// 控制中间项的大小
    private static final float DEFAULT = 0.9f;// 控制不居中
    private boolean isscroll;
    private int height;
    private Handler handler;

    private onMyItemClick itemClickListener;

    public void setonMyItemClick(onMyItemClick listener) {
        this.itemClickListener = listener;
    }

    BitmapUtils bitmapUtils;

    @SuppressLint("HandlerLeak")
    public ChooseCarAdapter(List<Car> _list, Context context, ListView _listview) {
        list = _list;
        this.context = context;
        listview = _listview;
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
        bitmapUtils.configDefaultLoadingImage(R.drawable.adv1);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.adv1);//Bitmap预加载失败
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Each row is a third of the display height, and height / 2 (a sixth of the display) is
        // the top offset used for every scroll.
        height = wm.getDefaultDisplay().getHeight() / 3;
        //这个params是传给item里的，不是传给listview的
        params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, height);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                currentIndex++;//这是为了让它不断的往下一个个的滚动
                if (currentIndex == (Integer.MAX_VALUE - 1))
                    currentIndex = 0;//到达末尾后回到开头，继续滚动
                listview.smoothScrollToPositionFromTop(currentIndex, height / 2);
                // Re-posting from inside the handler keeps the loop running until stopScroll
                // removes message 0.
                handler.sendEmptyMessageDelayed(0, INTERVAL);
            }
        };
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When only one row is visible, that row gets the click listener directly, because
                // no restyling happens in this case.
                if (visibleItemCount == 1) {//只有一项可见时，为其设置点击事件
                    listview.getChildAt(0);
                    if (itemClickListener != null) {
                        listview.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Reports the real index, e.g. currentIndex 1073741825 with 4 cars
                                // gives 1073741825 % 4 = 1.
                                itemClickListener.onMyItemClick(currentIndex % getRealSize());
                            }
                        });
                    }
                } else if (visibleItemCount == 2) {
                    // With two rows visible, only the two ends of the index range are restyled: at
                    // 0 the first child is selected, at Integer.MAX_VALUE - 1 the second; any
                    // other index leaves the styling unchanged.
                    if (currentIndex == 0) {
                        setSelect(view.getChildAt(0));
                        setUnselect(view.getChildAt(1));
                    } else if (currentIndex == (Integer.MAX_VALUE - 1)) {
                        setSelect(view.getChildAt(1));
                        setUnselect(view.getChildAt(0));
                    }
                } else if (visibleItemCount == 3) {//三项可见时，选中中间一项
                    // The middle row becomes current, e.g. firstVisibleItem 1073741824 gives
                    // currentIndex 1073741825, so the auto-scroll continues from what is shown
                    // rather than from the handler's own count.
                    currentIndex = firstVisibleItem + 1;
                    setSelect(view.getChildAt(1));
                    setUnselect(view.getChildAt(0));
                    setUnselect(view.getChildAt(2));
                }
            }
        });
    }

    public void setInitPosition() {
        // With one car or none the list is not virtual, so the index is reset to 0 instead of
        // jumping.
        if (list.size() > 1) {
            // Jumps without animation to the start position, then smooth-scrolls to currentIndex
            // with the same offset.
            listview.setSelectionFromTop(1073741824, height / 2);
            listview.smoothScrollToPositionFromTop(currentIndex, height / 2);
        } else {
            currentIndex = 0;
        }
    }

    public void startScroll() {
        // Auto-scroll only starts with more than one car; otherwise isscroll stays false.
        if (list.size() > 1) {
            handler.sendEmptyMessageDelayed(0, INTERVAL);
            isscroll = true;
        }
    }

    public void stopScroll() {
        handler.removeMessages(0);
        isscroll = false;
    }

    public boolean isScroll() {
        return isscroll;
    }

    public int getRealSize() {
        return list.size();
    }

    @Override
    public int getCount() {
        // With two or more cars the adapter claims Integer.MAX_VALUE rows, so the list can scroll
        // a very long way in either direction; with one car or none it reports the real size.
        return list.size() > 1 ? Integer.MAX_VALUE : list.size();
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
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_car, null);
            holder.iv = (ImageView) convertView.findViewById(R.id.img);
            holder.tv = (TextView) convertView.findViewById(R.id.tv);
            holder.mask = convertView.findViewById(R.id.mask);
            convertView.setTag(holder);
            // Only newly inflated rows get the one-third-height params; recycled rows already
            // carry them.
            convertView.setLayoutParams(params);//用上面设置的params来设置项的长和宽
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Folds the virtual position onto the real list, e.g. position 7 with 3 cars shows car 1.
        final Car item = list.get(position % getRealSize());
        bitmapUtils.display(holder.iv, item.getCarModelPicUrl());
        holder.tv.setText(item.getCarModel());
        return convertView;
    }

    private void setUnselect(View view) {
        // Shrinks the row to 0.9 and removes its click listener, so an unselected row stops
        // reacting to taps.
        view.setScaleX(DEFAULT);
        view.setScaleY(DEFAULT);
        view.setOnClickListener(null);
        // 获取imageview，并设置为黑白
        ImageView iv = (ImageView) view.findViewById(R.id.img);
        if (iv != null) {
            Drawable mDrawable = iv.getDrawable();
            mDrawable.mutate();//必须要用这个，否则其他页面的全部变成黑白
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 turns the image greyscale, and the mask view is then shown over it.
            cm.setSaturation(0);
            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
            mDrawable.setColorFilter(cf);
            iv.setImageDrawable(mDrawable);
            View mask = view.findViewById(R.id.mask);
            if (mask != null)
                mask.setVisibility(View.VISIBLE);
        }
    }

    private void setSelect(View view) {
        // Enlarges the row to 1.2 and, when a listener is set, makes a tap report currentIndex
        // folded onto the real list.
        view.setScaleX(SCALE);
        view.setScaleY(SCALE);
        if (itemClickListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    itemClickListener.onMyItemClick(currentIndex % getRealSize());
                }
            });
        }
        ImageView iv = (ImageView) view.findViewById(R.id.img);
        if (iv != null) {
            Drawable mDrawable = iv.getDrawable();
            // Clearing the filter restores the color that setUnselect removed.
            mDrawable.setColorFilter(null);
            iv.setImageDrawable(mDrawable);
            View mask = view.findViewById(R.id.mask);
            if (mask != null)
                mask.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the index into the real car list, from 0 to getRealSize() - 1.
     */
    public interface onMyItemClick {
        public void onMyItemClick(int index);
    }

    class Holder {
        ImageView iv;
        TextView tv;
        View mask;
    }

}
