/*
 * Drives ChooseCarActivity's car list and the year dialog opened by tapping a car. The dialog
 * holds one WheelView that lists years first and versions after btn_choose. middle() reads the
 * wheel's centred item, so its text and flag icon can be checked. The second test makes the server
 * fail once and checks the reload panel and the untouched cache. It then cuts the connection to
 * show that the cached list stays on screen.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.model.Car;
import com.android.model.CarYear;
import com.android.nmc.R;
import com.android.view.wheel.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 3: choosing a car on ChooseCarActivity. */
public class ChooseCarTest extends UserSteps {

	@Test
	public void carListYearWheelAndTypeWheel() throws Exception {
		ChooseCarActivity a = openCarList();
		String list = visibleText(a.findViewById(R.id.listview));
		assertTrue(list, list.contains("星驰") && list.contains("云途"));
		// Three car years across the two models are cached once the list is shown.
		assertEquals(3, CacheManager.getInstance().queryList(CarYear.class).size());

		Dialog years = tapMiddleCar(a);
		String model = ((TextView) years.findViewById(R.id.tv_carmodle)).getText().toString();
		WheelView wheel = (WheelView) years.findViewById(R.id.wheel);
		String firstYear = CacheManager.getInstance().queryByCarModel(model).get(0).getCarYear();
		// The year wheel starts on the first cached year of the tapped model, and its flag image
		// must come from choosecar_n.
		assertEquals(firstYear + "\n", visibleText(middle(wheel)));
		ImageView flag = (ImageView) middle(wheel).findViewById(R.id.choose_year_flags);
		assertEquals(R.drawable.choosecar_n, shadowOf(flag.getDrawable()).getCreatedFromResId());
		assertEquals("下载", chooseText(years));

		years.findViewById(R.id.btn_choose).performClick();
		// After btn_choose the same wheel lists versions, centred on the first; setCurrentItem(1,
		// true) moves it to the second.
		assertEquals("完整版（含视频）\n", visibleText(middle(wheel)));
		assertEquals("下载", chooseText(years));
		wheel.setCurrentItem(1, true);
		assertEquals("无视频版\n", visibleText(middle(wheel)));

		// going back starts the next choice on the year wheel again
		years.findViewById(R.id.btn_back).performClick();
		tapMiddleCar(a);
		assertEquals(firstYear + "\n", visibleText(middle(wheel)));
	}

	/** A failed answer (error code or no connection) leaves the list as it was; 重新加载 asks again. */
	@Test
	public void failedCarListShowsReloadPanelAndKeepsTheCache() throws Exception {
		// The first /api/car/list answer carries respCode 999999, which brings the toast and
		// reload panel; the reload click after it loads both cars.
		server.failNext("/api/car/list", "999999");
		ChooseCarActivity a = Robolectric.buildActivity(ChooseCarActivity.class).setup().get();
		waitFor(() -> "服务器繁忙，请稍后再试".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.VISIBLE, a.findViewById(R.id.choose_car_rl_reload).getVisibility());
		assertEquals(0, CacheManager.getInstance().queryList(Car.class).size());
		a.findViewById(R.id.choose_car_btn_reload).performClick();
		waitFor(() -> CacheManager.getInstance().queryList(Car.class).size() == 2);
		assertEquals(View.GONE, a.findViewById(R.id.choose_car_rl_reload).getVisibility());

		// a changed cache is refreshed from the server; with no connection the cached list stays on screen
		CacheManager.getInstance().deleteList(CacheManager.getInstance().queryByCarModel("云途"));
		openCarList();
		assertEquals(3, CacheManager.getInstance().queryList(CarYear.class).size());
		cms.CmsServer.setHttpProxy(1); // nothing listens there
		a = Robolectric.buildActivity(ChooseCarActivity.class).setup().get();
		// A second of settling gives the failing request time to end; the reload panel must stay
		// hidden because cached cars exist.
		settle(1000);
		assertEquals(View.GONE, a.findViewById(R.id.choose_car_rl_reload).getVisibility());
		assertTrue(visibleText(a.findViewById(R.id.listview)).contains("云途"));
		assertEquals(2, CacheManager.getInstance().queryList(Car.class).size());
	}

	/**
	 * The wheel's child at index 2 is the centred row, the one these tests read as the selected
	 * item.
	 */
	static View middle(WheelView wheel) {
		return ((ViewGroup) wheel).getChildAt(2);
	}
}
