/*
 * Supplies cover-flow items for a list of Car entries, each showing the car model over the same
 * bundled car image. Item height is a third of the display height and the width follows that
 * image's aspect ratio, so every item has the same size.
 */
package com.android.nmc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.model.Car;
import com.android.nmc.R;
import com.android.view.verticalgallery.FancyCoverFlow;
import com.android.view.verticalgallery.FancyCoverFlowAdapter;

import java.util.List;

public class FancyCoverFlowSampleAdapter extends FancyCoverFlowAdapter {
    private List<Car> list;
    private Context context;
    private int width;
    private int height;
    /**
     * Hold the size computed in the most recent getCoverFlowItem call.
     */
    private int w;
    private int h;

    public FancyCoverFlowSampleAdapter(Context context, List<Car> list) {
        this.context = context;
        this.list = list;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        // item高度取屏幕高度的三分之一
        height = wm.getDefaultDisplay().getHeight() / 3;
    }

    @Override
    public int getCount() {
        return list.size();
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
    public View getCoverFlowItem(int position, View reusableView, ViewGroup parent) {
        Holder holder = null;
        if (reusableView == null) {
            holder = new Holder();
            reusableView = LayoutInflater.from(context).inflate(R.layout.item_car, null);
            holder.iv = (ImageView) reusableView.findViewById(R.id.img);
            holder.tv = (TextView) reusableView.findViewById(R.id.tv);
            reusableView.setTag(holder);
            //item背景色设置为灰色
            reusableView.setBackgroundColor(Color.GRAY);
        } else {
            holder = (Holder) reusableView.getTag();
        }
        Car item = list.get(position);
        // The same bundled image is decoded on each call, whatever car is at this position.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.car);
        // 按图片宽高比计算item宽度，高度固定为height
        w = height * bm.getWidth() / bm.getHeight();
        h = height;
        // The image view gets a FrameLayout size and the item itself a FancyCoverFlow size, both w
        // by h.
        holder.iv.setLayoutParams(new FrameLayout.LayoutParams(w, h));
        holder.iv.setImageBitmap(bm);
        holder.tv.setText(item.getCarModel());
        reusableView.setLayoutParams(new FancyCoverFlow.LayoutParams(w, h));
        return reusableView;
    }

    class Holder {
        TextView tv;
        ImageView iv;
    }
}
