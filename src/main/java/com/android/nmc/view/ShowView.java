/*
 * An auto-advancing image carousel: a ViewPager with a row of indicator dots laid over it.
 * setEasyData builds a MyAdapter of three pages: a local resource, a picture from the
 * PackageManager's car pictures, and a class image loaded through BitmapUtils. The pager's
 * setAdapter override then adds one indicator per real page. The adapter reports Integer.MAX_VALUE
 * pages and maps each position to a real page by modulo, so paging never ends. current_index is
 * shared by the timer loop in startShow, the page-change listener and updateIndicator;
 * setIndicator and setIndicatorPosition take effect only if called before setEasyData.
 */
package com.android.nmc.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.manager.BitmapHelp;
import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.model.InterPic;
import com.android.nmc.R;
import com.android.nmc.activity.CarClassActivity;
import com.android.nmc.activity.HotImgActivity;
import com.android.nmc.base.BaseConst;
import com.lidroid.xutils.BitmapUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ShowView extends FrameLayout {
	
	private Context context;
	/**
	 * Number of real pages, set when the adapter is attached; while it is 0, updateIndicator does
	 * nothing.
	 */
	private int count;
	/**
	 * Absolute pager position shown next, not a real-page index; it is reduced with % count
	 * wherever a real page is needed.
	 */
	private int current_index;
	private MyViewPager viewpager;
	private LinearLayout linear;
	/**
	 * Milliseconds between automatic page changes.
	 */
	private int duration = 4000;
	private CacheManager cm;
	/**
	 * Drawable ids for indicator backgrounds, applied by updateIndicator.
	 */
	private int unselect_id;
	private int selected_id;
	/**
	 * Loader for the class image, with the carclass drawable as placeholder.
	 */
	BitmapUtils bitmapUtils;
	/**
	 * Loader used by updataHotImage, with the car drawable as placeholder.
	 */
	private BitmapUtils mbitmapUtils;
	private static final int START = 1;
	private List<InterPic> myInterPics;
	
	// indicator placement
	private int user_gravity=Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
	private int user_bottomMargin=10;
	private int user_indicatorMargin=10;
	
	public ShowView(Context context) {
		super(context);
		init(context);
	}
	public ShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public ShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context){
		this.context=context;
		cm = CacheManager.getInstance();
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.carclass);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.carclass);
		mbitmapUtils = new BitmapUtils(context);
		mbitmapUtils.configDefaultLoadingImage(R.drawable.car);
		mbitmapUtils.configDefaultLoadFailedImage(R.drawable.car);
		myInterPics = PackageManager.getInstance().getList_interpic_car();
		
		viewpager=new MyViewPager(context);
		viewpager.setBackgroundColor(Color.WHITE);
		addView(viewpager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		linear=new LinearLayout(context);
		addView(linear);
		
	}
	
	public void setIndicator(int unselect,int selected){
		this.unselect_id=unselect;
		this.selected_id=selected;
	}
	
	public void setIndicatorPosition(int gravity,int bottom,int space){
		this.user_gravity=gravity;
		this.user_bottomMargin=bottom;
		this.user_indicatorMargin=space;
	}
	
	
	/**
	 * Replaced by each startShow call; onDetachedFromWindow clears its pending messages.
	 */
	private Handler handler;
	
	// advances the pager every duration ms
	public void startShow(){
		// Each message shows current_index, then increments it and schedules the next message, so
		// the loop keeps itself going. A loop started before is stopped first.
		if (handler != null) {
			handler.removeMessages(START);
		}
		handler=new Handler(){
			public void handleMessage(Message msg) {
				updateIndicator();
				// Takes the absolute index; for example, current_index 5 with count 3 shows real
				// page 2.
				viewpager.setCurrentItem(current_index);
				current_index++;
				handler.sendEmptyMessageDelayed(START, duration);
			};
		};
		
		// Marks the starting dot before the first message is handled.
		updateIndicator();
		// The first page change happens immediately rather than after duration.
		handler.sendEmptyMessage(START);
	}
	
	
	
	public void setDuration(int duration){
		this.duration=duration;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (handler != null) {
			// Stops the auto-advance loop once the view leaves the window.
			handler.removeMessages(START);
		}
	}
	
	
	
	public MyViewPager getViewPager() {
		return viewpager;
	}
	
	public class MyViewPager extends ViewPager {
		public MyViewPager(Context context) {
			super(context);
			this.setOnPageChangeListener(new ImagePageChangeListener());
		}
		
		@Override
		public void setAdapter(PagerAdapter adapter) {
			// The cast means only a MyAdapter can be attached; count becomes its real page count.
			count=((MyAdapter)adapter).getRelCount();
			
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
			params.weight=1;
			params.rightMargin=user_indicatorMargin;
			
			MyIndicatorListener listener=new MyIndicatorListener();
			// Each indicator is tagged with its page index so the shared click listener knows
			// which page to show.
			for (int i = 0; i < count; i++) {
				ImageView iv=new ImageView(context);
				iv.setTag(i);
				iv.setOnClickListener(listener);
				linear.addView(iv, params);
				
			}
			FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.gravity=user_gravity;
			p.bottomMargin=user_bottomMargin;
			linear.setLayoutParams(p);
			super.setAdapter(adapter);
		}
	}
	
	
	
	
	/**
	 * Serves three fixed image views, built in the constructor, for every pager position.
	 */
	public class MyAdapter extends PagerAdapter {

		ArrayList<Integer> list_id;
		private ArrayList<ImageView> imagePageViews = new ArrayList<ImageView>();
		private int position;
		
		public MyAdapter(ArrayList<Integer> list_id){
			this.list_id = list_id;
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageResource(list_id.get(0));
			imagePageViews.add(imageView);
			ImageView imageView1 = new ImageView(context);
			imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Uses the second car picture when there are two or more, the first when there is one,
			// and the first list_id resource when there are none; list_id must not be empty.
			if (myInterPics != null && myInterPics.size() > 0) {
				if (myInterPics.size() > 1) {
					imageView1.setImageBitmap(getBit(BaseConst.getPacturePath()+myInterPics.get(1).getPic_file()));
				}else {
					imageView1.setImageBitmap(getBit(BaseConst.getPacturePath()+myInterPics.get(0).getPic_file()));
					
				}
			}else {
				imageView1.setImageResource(list_id.get(0));
			}
			imagePageViews.add(imageView1);
			ImageView imageView2 = new ImageView(context);
			imageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
			bitmapUtils.display(imageView2, BaseConst.getClassImage());
			imagePageViews.add(imageView2);
		}
		
		/**
		 * Rereads the car pictures and reloads page 1 from the first one through mbitmapUtils.
		 * This also replaces the outer myInterPics, which the page 1 click check reads.
		 */
		public void updataHotImage(){
			myInterPics = PackageManager.getInstance().getList_interpic_car();
			ImageView imageView1 = imagePageViews.get(1);
			if (myInterPics != null && myInterPics.size() > 0) {
				mbitmapUtils.display(imageView1, BaseConst.getPacturePath()+myInterPics.get(0).getPic_file());
			}else {
				imageView1.setImageResource(list_id.get(0));
			}
		}
		
		/**
		 * Returns the decoded bitmap of the file at url, or the car drawable's bitmap when no
		 * drawable can be made from that path; any exception gives null.
		 */
		private Bitmap getBit(String url) {
			Drawable pic = null;
			Bitmap bit = null;
			try {
				pic = Drawable.createFromPath(url);
				if (pic == null) {
					pic = getResources().getDrawable(R.drawable.car);
					BitmapDrawable bd = (BitmapDrawable) pic;
					bit = bd.getBitmap();
				}else {
					File fi = new File(url);
					InputStream ins = null;
					ins = new BufferedInputStream(new FileInputStream(fi));
					try {
						bit = BitmapFactory.decodeStream(ins);
					} catch (Exception e) {
					} finally {
						ins.close();
					}
				}
			} catch (Exception e) {
			}
			return bit ;
		}
		
		public ArrayList<ImageView> getImageViewList() {
			return imagePageViews;
		}

		@Override
		public int getCount() {
			// effectively endless paging over the real pages
			return Integer.MAX_VALUE;
		}
		
		public int getRelCount(){
			return imagePageViews.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
		}

		@Override
		public Object instantiateItem(View view, final int index) {
			// Maps the absolute position to a real page; for example, index 7 with 3 pages gives
			// 1, and a negative remainder is shifted up by the size.
			position = index % imagePageViews.size();
			if (position < 0) {
				position = imagePageViews.size() + position;
			}
			ImageView v = imagePageViews.get(position);
            // The same three views serve every position, so a view still attached for an earlier
            // position is removed before being added again.
            ViewParent vp = v.getParent();
            if (vp != null){
                ((ViewPager) view).removeView(imagePageViews.get(position));
            }
            // Page 0 gets no click handler.
            if (position>0) {
				imagePageViews.get(position).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Page 1 opens HotImgActivity only when car pictures exist; page 2 opens
						// CarClassActivity only when the stored current_package is neither empty
						// nor the text "null".
						MyAdapter.this.position = index % imagePageViews.size();
						if (MyAdapter.this.position == 1) {
							cm.getShare("current_package", null);
							if (myInterPics == null || myInterPics.size() <= 0) {
								return;
							}
							Intent intent = new Intent(context, HotImgActivity.class);
							context.startActivity(intent);
						}
						if (MyAdapter.this.position == 2) {
							String packageName = cm.getShare("current_package", null);
							if (!TextUtils.isEmpty(packageName) && !"null".equals(packageName)) {
								Intent intent = new Intent(context, CarClassActivity.class);
								context.startActivity(intent);
							}
							
						}
					}				
				});
			}
            ((ViewPager) view).addView(imagePageViews.get(position), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			return imagePageViews.get(position);
		}

		
	}
	
	

	private class ImagePageChangeListener  implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps current_index in step with swipes, so the timer continues from the swiped
			// page.
			current_index=position;
			updateIndicator();
		}
		
	}
	
	private class MyIndicatorListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			// The tag is already below count, so this moves the pager to absolute position equal
			// to the tag.
			viewpager.setCurrentItem(index % count);
		}
	}
	
	/**
	 * Gives selected_id to the dot at current_index % count and unselect_id to all others.
	 */
	private void updateIndicator(){
		for (int i = 0; i < count; i++) {
			ImageView iv=(ImageView) linear.getChildAt(i);
			if ((current_index % count) == i ) {
				iv.setBackgroundResource(selected_id);
			}else {
				iv.setBackgroundResource(unselect_id);
			}
		}
	}
	
	
	public void setEasyData(ArrayList<Integer> list_id){
		// Goes through MyViewPager.setAdapter, which builds the indicators before attaching.
		viewpager.setAdapter(new MyAdapter(list_id));
	}
	
}
