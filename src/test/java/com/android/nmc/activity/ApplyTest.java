/*
 * Checks that a downloaded package becomes the current one, using the UserSteps helpers to open
 * the car list, pick the middle car and download. The test downloads the year shown on the wheel,
 * applies it from the year dialog and waits for MainActivity. It then applies a package from the
 * download list, and finally removes that package's zip and expects a failure dialog while the
 * current package stays unchanged. assertApplied checks the preferences, the category path and the
 * parsed quick list.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.view.wheel.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 5: applying a downloaded package from the car list and from the download list. */
public class ApplyTest extends UserSteps {

	@Test
	public void applyFromCarListAndFromDownloadList() throws Exception {
		applyPackage("星驰_2016");
		ChooseCarActivity cars = openCarList();
		Dialog years = tapMiddleCar(cars);
		String model = ((TextView) years.findViewById(R.id.tv_carmodle)).getText().toString();
		String year = visibleText(ChooseCarTest.middle((WheelView) years.findViewById(R.id.wheel))).trim();
		years.findViewById(R.id.btn_back).performClick();
		// The package name is model, year and "_v" joined by underscores; e.g. model 星驰 and year
		// 2016 give 星驰_2016_v.
		String pkg = model + "_" + year + "_v";
		download(pkg);

		years = openYears(cars, model);
		// The first click moves from the year wheel to the second wheel, where the button must
		// read 应用 for the downloaded package; the second click applies it.
		years.findViewById(R.id.btn_choose).performClick();
		assertEquals("应用", chooseText(years));
		years.findViewById(R.id.btn_choose).performClick();
		final Intent[] main = new Intent[1];
		// The one-element array lets the lambda keep the intent it found, since a lambda cannot
		// assign a local variable.
		waitFor(() -> (main[0] = nextStarted(cars)) != null);
		assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
		assertApplied(pkg);

		// the download list: a tap on the finished package without video applies it
		applyPackage("星驰_2016");
		final DownLoadManagerActivity dl = download("云途_2016");
		ListView list = (ListView) dl.findViewById(R.id.download_list);
		list.performItemClick(list.getChildAt(0), 0, 0); // the newest download
		waitFor(() -> (main[0] = nextStarted(dl)) != null);
		assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
		assertApplied("云途_2016");

		// its zip deleted, a tap offers to download it again and the current package stays
		applyPackage("星驰_2016");
		// With the zip gone, the tap on that package must bring the dialog checked below instead
		// of opening MainActivity.
		new java.io.File(BaseConst.ROOT_PATH + "云途_2016.zip").delete();
		DownLoadManagerActivity again = Robolectric.buildActivity(DownLoadManagerActivity.class).setup().get();
		list = (ListView) again.findViewById(R.id.download_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		StartTest.waitForDialog("解压失败");
		assertNull(nextStarted(again));
		assertEquals("星驰_2016", CacheManager.getInstance().getShare("current_package", null));
	}

	/** The package is the current one and its category.xml is the one parsed. */
	static void assertApplied(String pkg) {
		assertEquals(pkg, CacheManager.getInstance().getShare("current_package", null));
		assertEquals("1.0", CacheManager.getInstance().getShare("current_package_verison", null));
		assertEquals(BaseConst.ROOT_PATH + pkg + "/category.xml", BaseConst.getCategoryPath());
		// Four quick entries is the count this test expects from parsing the applied category.xml.
		assertTrue(PackageManager.getInstance().getList_quick().size() == 4);
	}
}
