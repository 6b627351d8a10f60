package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.android.manager.CacheManager;
import com.android.model.Car4sshop;
import com.android.model.Page;
import com.android.model.PersonalCollection;
import com.android.model.Province;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.view.ActionbarDir;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Favourites: the overview of the six groups (CollectionActivity). */
public class CollectionTest extends AppTestBase {

	/** A POST to the content server as the app sends it: JSON body, token header when given. */
	static String post(String api, String body, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://203.0.113.5:8201/cms-web/api/" + api).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		if (token != null) {
			c.setRequestProperty("token", token);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	/** Registers and logs in a fresh user, and keeps what LoginActivity keeps. */
	static int login() throws Exception {
		String name = "u" + System.nanoTime() + "@test.cn";
		String cred = new JSONObject().put("userName", name).put("password", "pw123456")
				.put("devicePlatform", "android").toString();
		post("cms/user/register", cred, null);
		JSONObject r = new JSONObject(post("cms/user/login", cred, null));
		int id = r.getJSONObject("user").getInt("id");
		CacheManager cm = CacheManager.getInstance();
		cm.putShare("username", name);
		cm.putShare("userId", id);
		cm.putShare("token", r.getString("token"));
		return id;
	}

	/** Follows the first Beijing dealer as MaintenanceShopActivity stores it, with the provinces LoadingActivity keeps. */
	static Car4sshop followDealer() throws Exception {
		CacheManager cm = CacheManager.getInstance();
		List<Province> provs = JsonUtil.getJsonList(post("base/prov/list", "{}", null), "provinceList", Province.class);
		cm.deleteAll(Province.class);
		cm.saveList(provs);
		List<Car4sshop> shops = JsonUtil.getJsonList(post("car/4sshop/list", "{\"provId\":\"110000\"}", null),
				"car4sshopList", Car4sshop.class);
		Car4sshop shop = shops.get(0);
		shop.setUserId();
		cm.saveEntity(shop);
		return shop;
	}

	static PersonalCollection fav(String ground, String child, String id) {
		return new PersonalCollection(ground, child, id);
	}

	static String[] counts(CollectionActivity a) {
		ListView lv = (ListView) a.findViewById(R.id.lv_collect);
		String[] r = new String[lv.getAdapter().getCount()];
		for (int i = 0; i < r.length; i++) {
			r[i] = visibleText(lv.getAdapter().getView(i, null, lv)).replace('\n', ' ').trim();
		}
		return r;
	}

	/** Filters as a phone does: the results reach the adapter later, on the main looper (Robolectric's own filter publishes at once). */
	@Implements(Filter.class)
	public static class PostingFilter {
		@RealObject Filter real;

		@Implementation
		protected void filter(final CharSequence text, final Filter.FilterListener listener) throws Exception {
			final Class<?> type = Class.forName("android.widget.Filter$FilterResults");
			final Object results = ReflectionHelpers.callInstanceMethod(real, "performFiltering", ClassParameter.from(CharSequence.class, text));
			new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(real, "publishResults",
					ClassParameter.from(CharSequence.class, text), ClassParameter.from(type, results)));
		}
	}

	@Test
	@Config(shadows = PostingFilter.class)
	public void overviewCountsGroupsOpensOneAndSearches() throws Exception {
		applyPackage("星驰_2015");
		CacheManager cm = CacheManager.getInstance();
		cm.savelistInSd(Arrays.asList(fav("quick", "座椅调节", "103"), fav("video", "座椅调节演示", "71"),
				fav("video", "一键启动演示", "72"), fav("emergency", "安全带使用", "311")));
		followDealer();
		CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		assertEquals("[快速指南 1, 保养维护 0, 用户手册 0, 视频 2, 车型课堂 0, 应急服务 2]", Arrays.toString(counts(a)));

		ListView lv = (ListView) a.findViewById(R.id.lv_collect);
		lv.performItemClick(null, 1, 0);
		assertEquals("没有收藏！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted(a));
		lv.performItemClick(null, 3, 0);
		Intent detail = nextStarted(a);
		assertEquals(CollectionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("video", detail.getStringExtra("parent"));

		// the search runs over all sections and opens the chosen page
		final AutoCompleteTextView edit = ((ActionbarDir) a.findViewById(R.id.collect_actionbar)).getSearchbar().getEdit();
		edit.setText("更换");
		waitFor(() -> edit.getAdapter().getCount() > 0);
		String resId = ((Page) edit.getAdapter().getItem(0)).getResource_id();
		edit.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Intent web = nextStarted(a);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(resId, web.getStringExtra("resId"));
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void userCountsComeFromTheAppDatabase() throws Exception {
		applyPackage("星驰_2015_v");
		CacheManager cm = CacheManager.getInstance();
		cm.savelistInSd(Arrays.asList(fav("quick", "座椅调节", "103")));
		followDealer();
		login();
		cm.saveList(Arrays.asList(fav("maintain", "保养周期", "201"), fav("carclass", "发动机舱", "601")));
		CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		assertEquals("[快速指南 0, 保养维护 1, 用户手册 0, 视频 0, 车型课堂 1, 应急服务 0]", Arrays.toString(counts(a)));
		followDealer();
		a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		assertEquals("应急服务 1", counts(a)[5]);
	}
}
