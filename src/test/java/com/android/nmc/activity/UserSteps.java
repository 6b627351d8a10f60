/*
 * Static helpers that package tests chain together as a user would: open the car list, bring a
 * model to the middle and open its year dialog, register and log in, then download and unpack a
 * package. The list helpers rely on timing, since the list scrolls on its own; they idle the main
 * looper by fixed amounts and take the first clickable row as the middle car. The @Config
 * qualifiers fix the screen size, which decides how many rows fit and which row is in the middle.
 * download hands the package over through BaseConst before the activity is built, because
 * DownLoadManagerActivity reads it at setup.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.model.Car;
import com.android.model.DownloadInfo;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.service.DownloadService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Steps a user takes on several screens, shared by the package tests; on a 720x1280 phone. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class UserSteps extends AppTestBase {

	/** Opens the car list and waits for the server's list on screen. */
	static ChooseCarActivity openCarList() throws Exception {
		final ChooseCarActivity a = Robolectric.buildActivity(ChooseCarActivity.class).setup().get();
		// The list is ready once the database holds the server's two Car rows and the reload panel
		// is gone.
		waitFor(() -> CacheManager.getInstance().queryList(Car.class).size() == 2
				&& a.findViewById(R.id.choose_car_rl_reload).getVisibility() == View.GONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the list scrolls on by a car
		settle(200);
		return a;
	}

	/** Taps the car in the middle of the list; returns the year dialog. */
	static Dialog tapMiddleCar(ChooseCarActivity a) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.listview);
		// The first visible row with a click listener is the one tapped, and the dialog it opens
		// has to contain the wheel view.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).hasOnClickListeners()) {
				list.getChildAt(i).performClick();
				settle(100);
				Dialog d = ShadowDialog.getLatestDialog();
				assertNotNull(d.findViewById(R.id.wheel));
				return d;
			}
		}
		// On failure the message gives the child count, the list height, the first visible
		// position, and the first child's height and top, which together show how the list was
		// laid out.
		throw new AssertionError("no car in the middle " + list.getChildCount() + " " + list.getHeight() + " " + list.getFirstVisiblePosition()
				+ " " + (list.getChildCount() > 0 ? list.getChildAt(0).getHeight() + " " + list.getChildAt(0).getTop() : ""));
	}

	/** Opens the year dialog on the model, waiting for the list to bring it to the middle. */
	static Dialog openYears(ChooseCarActivity cars, String model) throws Exception {
		// Up to four tries. When the middle car's dialog names another model, it is closed with
		// btn_back and the list gets three seconds to move the next car to the middle.
		for (int i = 0; i < 4; i++) {
			Dialog years = tapMiddleCar(cars);
			if (model.equals(((TextView) years.findViewById(R.id.tv_carmodle)).getText().toString())) {
				return years;
			}
			years.findViewById(R.id.btn_back).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
		throw new AssertionError(model + " never came to the middle");
	}

	static String chooseText(Dialog years) {
		return ((Button) years.findViewById(R.id.btn_choose)).getText().toString();
	}

	/** Registers on the server (its own API) and logs in on LoginActivity; returns what it started. */
	static Intent registerAndLogin(Intent loginIntent, String user) throws Exception {
		// Registration goes straight to the server with device platform 0, and "000000" is the
		// success code the test expects.
		assertEquals("000000", post("/api/cms/user/register", new JSONObject().put("userName", user)
				.put("password", "pw").put("devicePlatform", 0), null).getString("respCode"));
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText("pw");
		login.findViewById(R.id.login).performClick();
		// Login is taken as done once the "userId" share is positive; three more seconds let the
		// screen start its next activity before nextStarted reads it.
		waitFor(() -> CacheManager.getInstance().getShare("userId", 0) > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return nextStarted(login);
	}

	/** DownLoadManagerActivity fetching the package that the agree screen hands on, until it is done. */
	static DownLoadManagerActivity download(String pkg) throws Exception {
		BaseConst.setDownPackage(pkg, null);
		DownLoadManagerActivity d = Robolectric.buildActivity(DownLoadManagerActivity.class).setup().get();
		// The helper returns only after unpacked(pkg) holds, so callers see the package on disk.
		waitFor(() -> unpacked(pkg));
		settle(200);
		return d;
	}

	static DownloadInfo record(String pkg) {
		// Returns the DownloadService record for the package, which callers inspect after
		// download().
		return DownloadService.getDownloadManager(RuntimeEnvironment.getApplication()).getSurePackage(pkg);
	}
}
