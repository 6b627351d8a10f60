/*
 * Runs a four-page image tutorial in a ViewPager and shows a try button only on the last page.
 * Tapping the button opens the car chooser, stores the "fistlogin" flag as true in the cache, and
 * closes the tutorial. The pager's adapter serves the same prebuilt image views from pageViews,
 * adding and removing them as pages come and go.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.manager.CacheManager;
import com.android.nmc.R;

import java.util.ArrayList;

public class GuideActivity extends Activity {
	private ViewPager mPager;// 页卡内容
	private ArrayList<View> pageViews;
	private LinearLayout viewPics;
	private Button btn_try;
	private CacheManager cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cuide);
		
		cache = CacheManager.getInstance();

		setupView();

	}

	private void setupView() {
		mPager = (ViewPager) findViewById(R.id.guide_viewpager);
		btn_try = (Button) findViewById(R.id.guide_btn_try);
		// Starts hidden because the pager opens on page 0; onPageSelected reveals it only at the
		// last index.
		btn_try.setVisibility(View.INVISIBLE);
		
		viewPics = (LinearLayout)findViewById(R.id.guide_indicator);
		pageViews = new ArrayList<View>();
		
		ImageView img = new ImageView(this);
		img.setImageResource(R.drawable.loading1);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pageViews.add(img);
		
		img = new ImageView(this);
		img.setImageResource(R.drawable.loading2);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pageViews.add(img);

		img = new ImageView(this);
		img.setImageResource(R.drawable.loading3);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pageViews.add(img);
		
		img = new ImageView(this);
		img.setImageResource(R.drawable.loading4);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pageViews.add(img);
		
		
		btn_try.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideActivity.this, ChooseCarActivity.class));
				cache.putShare("fistlogin", true);
				finish();
			}
		});
		
		mPager.setAdapter(new GuidePageAdapter());
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// With four pages the last index is 3, so the button shows only there and hides
				// again if the user swipes back.
				if(position == pageViews.size() -1){
					btn_try.setVisibility(View.VISIBLE);
				}else {
					btn_try.setVisibility(View.INVISIBLE);
				}
		}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {


			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * 引导页面适配器
	 */
	class GuidePageAdapter extends PagerAdapter {

		// 销毁position位置的界面
		@Override
		public void destroyItem(View v, int position, Object arg2) {
			((ViewPager) v).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		// 获取当前窗体界面数
		@Override
		public int getCount() {
			// The page count follows pageViews, so adding another image above also moves the
			// last-page check.
			return pageViews.size();
		}

		// 初始化position位置的界面
		@Override
		public Object instantiateItem(View v, int position) {

			((ViewPager) v).addView(pageViews.get(position));
			// The view itself serves as the page key, which is why isViewFromObject can compare by
			// identity. The same instance is reused each time the page comes back.
			return pageViews.get(position);
		}

		// 判断是否由对象生成界面
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
	}

	
	/**
	 * 引导页面监听器
	 */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
		}
	}
}
