/*
 * Drives the dealer search, province picker, map and dealer detail screens against the test's
 * content server and a location client steered by system properties. at() fixes the phone's
 * position and fills the province table through the loading screen. shopsNearby() then opens the
 * dealer search and waits until it has located and listed. Tests chain screens by building the
 * next activity from the started Intent, or by feeding a result back with receiveResult.
 * server.failNext and the proxy property make the next dealer request fail, which exercises the
 * cached fallback.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.manager.MapManager;
import com.android.model.Car4sshop;
import com.android.model.Province;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.utils.JsonUtil;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

import cms.CmsServer;

/** Dealers, provinces and the map, against the content and Baidu stand-ins. */
public class DealerTest extends AppTestBase {

	@Before
	public void fresh() throws Exception {
		// Drops the MapManager singleton so each test gets its own location client instead of one
		// left stopped or located by an earlier test.
		setStatic(MapManager.class, "instance", null);
	}

	@After
	public void noFix() {
		// Clears the fix so that a later test passing null to at() really has no location.
		System.clearProperty(LocationClient.LATITUDE);
		System.clearProperty(LocationClient.LONGITUDE);
		System.clearProperty(LocationClient.PROVINCE);
	}

	/** The phone stands at the place (no fix for null); the province table is filled as the splash screen does. */
	private static void at(Double lat, Double lng) throws Exception {
		// The two coordinates are set only together; when lat is null neither is set and lng is
		// ignored.
		if (lat != null) {
			System.setProperty(LocationClient.LATITUDE, String.valueOf(lat));
			System.setProperty(LocationClient.LONGITUDE, String.valueOf(lng));
		}
		// The loading screen fetches the provinces here, and the test waits for all 34 rows.
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		waitFor(() -> CacheManager.getInstance().queryList(Province.class).size() == 34);
		// Drains every Intent the loading screen started, so later nextStarted calls see only
		// those of the screen under test.
		while (nextStarted(loading) != null) {
		}
	}

	private static ShopSearchActivity shopsNearby(int count) throws Exception {
		ShopSearchActivity a = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lv_shop);
		// Waits for both the row count and a toast, since the toast marks the end of locating, so
		// the list is never read while still empty.
		waitFor(() -> lv.getAdapter().getCount() == count && ShadowToast.getTextOfLatestToast() != null);
		return a;
	}

	private static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static LatLng centre(MapView v) throws Exception {
		// The map keeps its state in a non-public field "status", whose public field "target" is
		// the centre; both are read by reflection.
		Field f = v.getMap().getClass().getDeclaredField("status");
		f.setAccessible(true);
		Object status = f.get(v.getMap());
		return (LatLng) status.getClass().getField("target").get(status);
	}

	/** The location client that the object keeps in the field. */
	private static LocationClient client(Object o, String field) throws Exception {
		// Reads a private field by name so the test can reach the client that the screen or
		// manager created.
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return (LocationClient) f.get(o);
	}

	@Test
	public void serviceStationsOfTheLocatedProvince() throws Exception {
		at(23.13, 113.27); // Guangzhou
		applyPackage("星驰_2015");
		// Row 2 of the emergency list opens the dealer search, and the dealers of the located
		// province are also cached under its id.
		EmergencyServiceActivity emergency = Robolectric.buildActivity(EmergencyServiceActivity.class).setup().get();
		((ListView) emergency.findViewById(R.id.lv_emergency)).performItemClick(null, 2, 2);
		Intent start = nextStarted(emergency);
		assertEquals(ShopSearchActivity.class.getName(), start.getComponent().getClassName());
		ShopSearchActivity a = Robolectric.buildActivity(ShopSearchActivity.class, start).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lv_shop);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("广东省", label(a, R.id.tv_privince));
		assertEquals("当前定位省份：广东省", ShadowToast.getTextOfLatestToast());
		assertEquals(2, CacheManager.getInstance().queryCarShopByproID("440000").size());

		((EditText) a.findViewById(R.id.et_shop_search)).setText("深圳");
		// Typing filters the shown rows at once, with no wait, down to the one matching dealer.
		assertEquals(1, lv.getAdapter().getCount());
		Car4sshop shop = (Car4sshop) lv.getAdapter().getItem(0);
		lv.performItemClick(null, 0, 0);
		Intent details = nextStarted(a);
		assertEquals(MaintenanceShopActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(shop, details.getParcelableExtra("car4sshop"));

		a.findViewById(R.id.tv_privince).performClick();
		assertEquals(SearchCityActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		// The map button hands over all listed dealers, not only the one left by the filter.
		a.findViewById(R.id.ibtn_shop_tranlate).performClick();
		Intent map = nextStarted(a);
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(2, map.getParcelableArrayListExtra("shopList").size());
	}

	@Test
	public void provinceMatchingAndTheCacheWhenTheServerFails() throws Exception {
		at(null, null);
		ShopSearchActivity a = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("无法定位，请手动选择省份", ShadowToast.getTextOfLatestToast());
		assertEquals("定位中", label(a, R.id.tv_privince));
		a.findViewById(R.id.ibtn_shop_tranlate).performClick(); // no location yet: locates again
		// The first client is kept so it can be checked after the second tap.
		LocationClient first = client(MapManager.getInstance(), "mLocClient");
		a.findViewById(R.id.ibtn_shop_tranlate).performClick(); // again, before it answers: it stops
		assertNull(nextStarted(a));
		settle(50);
		// 1 is the value requestLocation gives here for a client that has been stopped, the same
		// check dealerDetails makes.
		assertEquals(1, first.requestLocation());

		// a short name from the SDK still finds the province; its shops are cached
		ShadowToast.reset();
		// A fix now exists, and the province arrives in a shorter form than the stored name.
		System.setProperty(LocationClient.LATITUDE, "39.9");
		System.setProperty(LocationClient.LONGITUDE, "116.4");
		System.setProperty(LocationClient.PROVINCE, "北京");
		// Opens a new search screen, which locates afresh with these properties.
		shopsNearby(2);
		assertEquals(2, CacheManager.getInstance().queryCarShopByproID("110000").size());

		// the server fails: the cached shops of the province are shown
		ShadowToast.reset();
		// Fails the next dealer request, so the screen falls back to the dealers cached by the
		// previous step.
		server.failNext("/api/car/4sshop/list", "990500");
		a = shopsNearby(2);
		assertEquals("服务器繁忙，请稍后再试", ShadowToast.getTextOfLatestToast());
		// a province never fetched, while the server fails, lists nothing
		server.failNext("/api/car/4sshop/list", "990500");
		// The dealers of this province were never fetched in this test, so there is no cache to
		// fall back on.
		Intent picked = new Intent().putExtra("province", CacheManager.getInstance().queryByProvince("浙江"));
		a.findViewById(R.id.tv_privince).performClick();
		// The picker's result is delivered straight to the search screen without the picker ever
		// being opened.
		shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_OK, picked);
		ListView lv = (ListView) a.findViewById(R.id.lv_shop);
		waitFor(() -> lv.getAdapter().getCount() == 0);
		assertEquals("浙江省", label(a, R.id.tv_privince));
	}

	/** Picks the province in the list of SearchCityActivity; waits for its shops (for provId) or a toast (null). */
	private static void pick(ShopSearchActivity a, String name, String provId) throws Exception {
		// The toast is cleared so the wait for a toast sees a new one.
		ShadowToast.reset();
		a.findViewById(R.id.tv_privince).performClick();
		shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_OK,
				new Intent().putExtra("province", CacheManager.getInstance().queryByProvince(name)));
		ListView lv = (ListView) a.findViewById(R.id.lv_shop);
		// With provId null the step expects a failure and waits for its toast. Otherwise it waits
		// until the first row belongs to that province, so rows left from the previous province
		// don't end the wait.
		waitFor(() -> provId == null ? ShadowToast.getTextOfLatestToast() != null : lv.getAdapter().getCount() > 0
				&& provId.equals(((Car4sshop) lv.getAdapter().getItem(0)).getProvId()));
	}

	@Test
	public void aProvinceThatFailsShowsNoShopsOfTheOneBefore() throws Exception {
		at(23.13, 113.27);
		ShopSearchActivity a = shopsNearby(2);
		ListView lv = (ListView) a.findViewById(R.id.lv_shop);
		// Fetching one province and then another fills the cache for both.
		pick(a, "浙江", "330000");
		pick(a, "广东", "440000");
		// the server refuses the province: its own cached shop shows, and its cache stays
		server.failNext("/api/car/4sshop/list", "990500");
		// The first province's request fails, so only its own cached dealer is shown.
		pick(a, "浙江", null);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("330000", ((Car4sshop) lv.getAdapter().getItem(0)).getProvId());
		assertEquals(1, CacheManager.getInstance().queryCarShopByproID("330000").size());
		// the server can't be reached for a province never fetched: nothing shows, nor is found
		pick(a, "广东", "440000");
		// Pointing the HTTP proxy at port 1 makes connections fail, as if the server could not be
		// reached.
		System.setProperty("http.proxyPort", "1");
		pick(a, "上海", null);
		// Restores the proxy to the test server so later requests reach it again.
		CmsServer.setHttpProxy(server.port());
		assertEquals("获取4S店失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, lv.getAdapter().getCount());
		((EditText) a.findViewById(R.id.et_shop_search)).setText("星途");
		// The filter finds nothing either, so no dealer of the previous province remains behind
		// the list.
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void pickAProvince() throws Exception {
		at(39.9, 116.4); // Beijing
		ShopSearchActivity shops = shopsNearby(2);
		shops.findViewById(R.id.tv_privince).performClick();
		Intent pick = nextStarted(shops);
		// Emptying the table makes the picker fetch the provinces from the server again.
		CacheManager.getInstance().deleteAll(Province.class); // refreshed from the server
		SearchCityActivity a = Robolectric.buildActivity(SearchCityActivity.class, pick).setup().get();
		ListView city = (ListView) a.findViewById(R.id.listview_city);
		waitFor(() -> city.getAdapter().getCount() == 34);
		// settle lets the picker save the fetched provinces before the table is counted.
		settle(100);
		assertEquals(34, CacheManager.getInstance().queryList(Province.class).size());
		// Provinces are ordered by the initial of their pinyin, and a letter header appears before
		// the first province of each letter.
		String[] first = { "安徽省", "澳门特别行政区", "北京市", "重庆市", "福建省", "甘肃省", "广东省" };
		for (int i = 0; i < first.length; i++) {
			assertEquals(first[i], ((Province) city.getAdapter().getItem(i)).getProvName());
		}
		String headers = visibleText(city);
		assertTrue(headers, headers.startsWith("a\n安徽省\n澳门特别行政区\nb\n北京市\nc\n重庆市\nf\n福建省\n"));

		View bar = a.findViewById(R.id.right_bar);
		long t = SystemClock.uptimeMillis();
		// The y coordinate falls halfway into the seventh of 26 equal bands of the index bar,
		// which the bar maps to G.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 6.5f / 26, 0));
		assertEquals("G", label(a, R.id.text_tag));
		settle(100);
		// G's first province is row 5, because rows 0 to 4 hold the two A, one B, one C and one F
		// provinces.
		assertEquals(5, city.getFirstVisiblePosition());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 0, 0));
		assertEquals(View.GONE, a.findViewById(R.id.text_tag).getVisibility());

		EditText search = (EditText) a.findViewById(R.id.et_search);
		// Typing switches to a second list of matches, and two provinces contain the character.
		search.setText("广");
		ListView found = (ListView) a.findViewById(R.id.listview_search);
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(2, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		assertTrue(a.isFinishing());
		Intent result = shadowOf(a).getResultIntent();
		Province p = (Province) result.getSerializableExtra("province");
		assertEquals("广东省", p.getProvName());

		// The picker's result is handed back to the search screen, which fetches that province's
		// dealers.
		shadowOf(shops).receiveResult(pick, Activity.RESULT_OK, result);
		ListView lv = (ListView) shops.findViewById(R.id.lv_shop);
		waitFor(() -> lv.getAdapter().getCount() == 2 && ((Car4sshop) lv.getAdapter().getItem(0)).getProvId().equals("440000"));
		assertEquals("广东省", label(shops, R.id.tv_privince));
	}

	/** A finger's tap, as the touch screen delivers it. */
	private static void tap(View v) throws Exception {
		// Sends a down and an up 50 ms apart at the same point, then settles so that work posted
		// by the touch runs.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
		settle(50);
	}

	private static MapActivity mapOf(ShopSearchActivity shops) throws Exception {
		// The search screen's map button starts the map with its dealers, and the map is built
		// from that Intent.
		shops.findViewById(R.id.ibtn_shop_tranlate).performClick();
		return Robolectric.buildActivity(MapActivity.class, nextStarted(shops)).setup().get();
	}

	@Test
	public void mapWithMarkers() throws Exception {
		at(23.13, 113.27);
		MapActivity a = mapOf(shopsNearby(2));
		MapView map = (MapView) a.findViewById(R.id.mapview);
		// Child 0 of the map view holds one view per marker; the info bubble is added as child 1
		// when a marker is chosen.
		ViewGroup markers = (ViewGroup) map.getChildAt(0);
		waitFor(() -> markers.getChildCount() == 2);
		ArrayList<Car4sshop> list = a.getIntent().getParcelableArrayListExtra("shopList");

		// Choosing the second marker centres the map on that dealer's geocoded position.
		markers.getChildAt(1).performClick();
		assertEquals(22.5431, centre(map).latitude, 1e-9); // Shenzhen
		assertEquals(114.0579, centre(map).longitude, 1e-9);
		View bubble = map.getChildAt(1);
		assertTrue(visibleText(bubble).startsWith(list.get(1).getName()));
		// The bubble opens that dealer's details, passed under "4sshop" rather than the
		// "car4sshop" key the search list uses.
		bubble.performClick();
		Intent details = nextStarted(a);
		assertEquals(MaintenanceShopActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(list.get(1), details.getParcelableExtra("4sshop"));
		// A tap on the map removes the bubble, leaving only the marker layer.
		map.performClick();
		assertEquals(1, map.getChildCount());

		// The search field is tapped with touch events and opens the name search with the same
		// dealer list.
		tap(a.findViewById(R.id.et_map_search));
		Intent check = nextStarted(a);
		assertEquals(CheckShopActivity.class.getName(), check.getComponent().getClassName());
		assertEquals(list, check.getParcelableArrayListExtra("shoplist"));
	}

	@Test
	public void anAddressTheGeocoderDoesNotKnow() throws Exception {
		at(23.13, 113.27);
		shopsNearby(2);
		// A dealer is built by hand with an address and province id for which the geocoder has no
		// result.
		ArrayList<Car4sshop> list = new ArrayList<Car4sshop>(JsonUtil.getJsonList("{\"car4sshopList\":[{\"id\":99,"
				+ "\"name\":\"无名店\",\"address\":\"无名路一号\",\"linkTel\":\"1\",\"provId\":\"999999\"}]}",
				"car4sshopList", Car4sshop.class));
		ShadowToast.reset();
		// The province given is unknown as well, so the lookup ends in the no-result toast and
		// places no marker.
		MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent()
				.putParcelableArrayListExtra("shopList", list).putExtra("province", "火星")).setup().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("抱歉，未能找到结果", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewGroup) ((MapView) map.findViewById(R.id.mapview)).getChildAt(0)).getChildCount());
		// a map closed before the lookup answers hears nothing more
		ShadowToast.reset();
		// A map that is created and destroyed at once must drop its pending lookup, so no toast
		// appears after settling.
		Robolectric.buildActivity(MapActivity.class, map.getIntent()).create().destroy();
		settle(100);
		assertNull(ShadowToast.getTextOfLatestToast());

		MaintenanceShopActivity a = Robolectric.buildActivity(MaintenanceShopActivity.class, new Intent()
				.putExtra("4sshop", list.get(0)).putExtra("province", "火星")).setup().get();
		// settle(300) gives the lookup time to answer before navigation is tried.
		settle(300);
		ShadowToast.reset();
		// With no coordinates for this dealer, navigation stops at a toast and does not offer to
		// install a map app.
		a.findViewById(R.id.tv_shop_navigation).performClick();
		assertEquals("尚未获取到坐标！", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void searchDealersByName() throws Exception {
		at(23.13, 113.27);
		MapActivity map = mapOf(shopsNearby(2));
		map.findViewById(R.id.et_map_search).performClick();
		Intent intent = nextStarted(map);
		CheckShopActivity a = Robolectric.buildActivity(CheckShopActivity.class, intent).setup().get();
		EditText field = (EditText) a.findViewById(R.id.et_check_search);
		ListView lv = (ListView) a.findViewById(R.id.lv_check_shop);
		// Makes eleven name searches and then one more below, twelve in all, more than the history
		// keeps.
		for (int i = 1; i <= 11; i++) {
			field.setText("店" + i);
			field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		}
		field.setText("深圳");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		Intent details = nextStarted(a);
		assertEquals(MaintenanceShopActivity.class.getName(), details.getComponent().getClassName());
		MaintenanceShopActivity shop = Robolectric.buildActivity(MaintenanceShopActivity.class, details).setup().get();
		assertEquals("深圳南山云途汽车服务中心", label(shop, R.id.tv_shop_name));

		// the last 10 searches, shown while the field is empty; a tap searches again
		a = Robolectric.buildActivity(CheckShopActivity.class, intent).setup().get();
		lv = (ListView) a.findViewById(R.id.lv_check_shop);
		// Only the last ten searches remain, oldest first. The two oldest are dropped, so the list
		// runs from the third search to the last.
		assertEquals(10, lv.getAdapter().getCount());
		assertEquals("店3", lv.getAdapter().getItem(0));
		assertEquals("深圳", lv.getAdapter().getItem(9));
		// Tapping a history entry fills the field and runs the search, so the list now shows the
		// matching dealer's name.
		lv.performItemClick(null, 9, 9);
		assertEquals("深圳", ((EditText) a.findViewById(R.id.et_check_search)).getText().toString());
		assertEquals("深圳南山云途汽车服务中心", lv.getAdapter().getItem(0));
	}

	private static ActivityController<MaintenanceShopActivity> details(ShopSearchActivity shops, int row) throws Exception {
		((ListView) shops.findViewById(R.id.lv_shop)).performItemClick(null, row, row);
		// Builds the dealer screen from the Intent the row started; settle(300) lets its map and
		// lookups finish.
		ActivityController<MaintenanceShopActivity> c = Robolectric.buildActivity(MaintenanceShopActivity.class,
				nextStarted(shops)).setup();
		settle(300);
		return c;
	}

	private static CheckBox star(Activity a) {
		return (CheckBox) a.findViewById(R.id.actionbar_shop).findViewById(1235);
	}

	@Test
	public void dealerDetails() throws Exception {
		at(23.13, 113.27);
		ShopSearchActivity shops = shopsNearby(2);
		ActivityController<MaintenanceShopActivity> c = details(shops, 0);
		MaintenanceShopActivity a = c.get();
		assertEquals("广州天河星途汽车销售服务有限公司", label(a, R.id.tv_shop_name));
		assertEquals("广州市天河区天河路二百号", label(a, R.id.tv_shop_address));
		assertEquals("020-38001234", label(a, R.id.tv_shop_phone));
		// The map is centred on the dealer's geocoded position.
		LatLng centre = centre((MapView) a.findViewById(R.id.mapview));
		assertEquals(23.1291, centre.latitude, 1e-9);
		assertEquals(113.2644, centre.longitude, 1e-9);

		a.findViewById(R.id.tv_shop_call).performClick();
		// The call button only opens a dialog, and its call icon starts the dialer Intent.
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_call).performClick();
		Intent call = nextStarted(a);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:020-38001234", call.getDataString());

		a.findViewById(R.id.tv_shop_navigation).performClick();
		// With no map app to navigate with, the screen offers to install one, and accepting opens
		// the store page.
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		assertEquals("market://details?id=com.baidu.BaiduMap", nextStarted(a).getDataString());

		// a guest follows locally, and unfollows; leaving unfollowed tells the favourites screen
		star(a).performClick();
		// As a guest the follow is stored locally when the screen closes.
		c.pause().stop().destroy();
		assertEquals(1, client(a, "locationClient").requestLocation()); // the screen's location client stopped
		String name = "广州天河星途汽车销售服务有限公司";
		assertTrue(CacheManager.getInstance().isShopCollected(name));
		c = details(shops, 0);
		a = c.get();
		// Reopening shows the star checked, read from the local store.
		assertTrue(star(a).isChecked());
		star(a).performClick();
		a.findViewById(R.id.actionbar_shop).findViewById(1234).performClick();
		// Going back after unfollowing returns result code 1 with delshop set, which the
		// favourites detail screen uses to drop the dealer.
		assertEquals(1, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("delshop", false));
		c.pause().stop().destroy();
		assertFalse(CacheManager.getInstance().isShopCollected(name));
	}

	@Test
	public void followAsUser() throws Exception {
		at(23.13, 113.27);
		int userId = loginNewUser();
		String token = CacheManager.getInstance().getShare("token", "");
		ShopSearchActivity shops = shopsNearby(2);
		String name = "广州天河星途汽车销售服务有限公司";
		JSONObject mine = new JSONObject().put("userId", userId);

		ActivityController<MaintenanceShopActivity> c = details(shops, 0);
		star(c.get()).performClick();
		c.pause().stop().destroy();
		// The follow is sent in the background, so the local store is polled.
		waitFor(() -> CacheManager.getInstance().isShopCollected(name));
		assertEquals("4S店收藏成功！", ShadowToast.getTextOfLatestToast());
		// The server's list of the user's followed dealers is queried with the user's token.
		assertTrue(post("/api/caruser/4sshop/collection/list", mine, token).toString().contains(name));

		c = details(shops, 0);
		assertTrue(star(c.get()).isChecked());
		star(c.get()).performClick();
		c.pause().stop().destroy();
		waitFor(() -> !CacheManager.getInstance().isShopCollected(name));
		assertFalse(post("/api/caruser/4sshop/collection/list", mine, token).toString().contains(name));

		// the login has expired: the user is sent to log in again, nothing is stored
		CacheManager.getInstance().putShare("token", "expired");
		// The token is replaced by one the server rejects, and row 1's dealer is followed next.
		c = details(shops, 1);
		star(c.get()).performClick();
		c.pause().stop().destroy();
		// The wait ends when the stored userId has been reset to 0.
		waitFor(() -> CacheManager.getInstance().getShare("userId", -1) == 0);
		assertEquals("账号已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Row 1's dealer was not stored locally either.
		assertFalse(CacheManager.getInstance().isShopCollected("深圳南山云途汽车服务中心"));
	}
}
