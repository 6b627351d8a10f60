package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.manager.CacheManager;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void firstRunShowsSplashThenGuideThenCarList() throws Exception {
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent guideIntent = nextStarted(loading);
		assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		settle(100);
		View tryButton = guide.findViewById(R.id.guide_btn_try);
		assertEquals(View.VISIBLE, tryButton.getVisibility());
		tryButton.performClick();
		assertEquals(ChooseCarActivity.class.getName(), nextStarted(guide).getComponent().getClassName());
		assertTrue(CacheManager.getInstance().getShare("fistlogin", false));
	}

	@Test
	public void appliedPackageIsParsed() throws Exception {
		applyPackage("星驰_2015");
		assertTrue(com.android.manager.PackageManager.getInstance().getList_quick().size() > 1);
	}
}
