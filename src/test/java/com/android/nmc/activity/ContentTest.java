/*
 * Checks the content screens of an applied package: the quick guide list, overview and page
 * pictures with hotspots you can tap, and the trees of the manual, maintenance and car class
 * sections. Each test opens a screen, taps rows or hotspots and checks the started Intent. That
 * Intent carries the Page or resId, the section in "ground" and sometimes the page list. Hotspots
 * come from PackageManager's picture lists, and tap() sends a touch at a hotspot's coordinates
 * before clicking, so the screen knows which hotspot was hit.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.manager.PackageManager;
import com.android.manager.UpdataManager;
import com.android.model.Category;
import com.android.model.HotDot;
import com.android.model.Page;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ContentTest extends AppTestBase {

	/**
	 * Runs before every test. With no class picture set, the car class header falls back to its
	 * resource image, and every test starts from the same applied package.
	 */
	@Before
	public void noClassPicture() throws Exception {
		BaseConst.setClassImage(null);
		applyPackage("星驰_2015");
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Taps the picture of a hot-picture screen where the hotspot is drawn. */
	static void tap(Activity a, HotDot hot) {
		// The touch comes first so the view knows where the hotspot is when the click is handled;
		// the click itself carries no coordinates.
		View iv = a.findViewById(R.id.iv);
		iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, hot.get_x(), hot.get_y(), 0));
		iv.performClick();
	}

	static HotDot hot(boolean carousel, int pic, int dot) {
		PackageManager pm = PackageManager.getInstance();
		// The car list feeds the overview carousel and the html list feeds the pictures inside
		// pages; pic and dot index into whichever list is chosen.
		return (carousel ? pm.getList_interpic_car() : pm.getList_interpic_html()).get(pic).getList_hotdot().get(dot);
	}

	/** Clicks the popup row showing the text. */
	static void clickPopupRow(String text) {
		// Uses the latest popup of the application, so the popup must already be showing from the
		// preceding tap.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ViewGroup rows = (ViewGroup) pop.getContentView();
		// Only direct TextView children count as rows, and the first match is clicked.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View v = rows.getChildAt(i);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				v.performClick();
				return;
			}
		}
		// On failure, the message lists what the popup did show, which separates a missing row
		// from a wrong label.
		throw new AssertionError("no row " + text + " in " + visibleText(rows));
	}

	/**
	 * The guide has four rows, with the overview picture first. Row 2 is page 103, and the page
	 * receives the whole four-row list.
	 */
	@Test
	public void quickGuideListsPagesAndOpensOverviewOrPage() throws Exception {
		org.robolectric.android.controller.ActivityController<QuickActivity> qc = Robolectric
				.buildActivity(QuickActivity.class).setup();
		QuickActivity quick = qc.get();
		ListView list = (ListView) quick.findViewById(R.id.listview);
		assertEquals(4, list.getAdapter().getCount());
		String shown = visibleText(list);
		assertTrue(shown, shown.startsWith("概览图\n") && shown.contains("钥匙与门锁\n遥控钥匙与车门的开闭方法"));
		shadowOf(list).performItemClick(0);
		Intent overview = nextStarted(quick);
		assertEquals(HotImgActivity.class.getName(), overview.getComponent().getClassName());
		assertEquals(0, overview.getIntExtra("imgPosition", -1));
		shadowOf(list).performItemClick(2);
		Intent page = nextStarted(quick);
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("103", ((Page) page.getSerializableExtra("page")).getResource_id());
		assertEquals("quick", page.getStringExtra("ground"));
		assertEquals(4, page.getParcelableArrayListExtra("list").size());
		// a row's star is stored (for the guest) when the screen closes
		list.getChildAt(3).findViewById(R.id.collection).performClick();
		qc.pause().stop().destroy();
		// The saved favourite is read back by its resId and keeps the row's title as its child.
		assertEquals("空调使用", new com.android.manager.CacheManager().queryByresId("104", 1).getChild());
	}

	@Test
	public void overviewPicturesShowHotspotsAndJumpToTheLinkedPicture() throws Exception {
		HotImgActivity first = open(HotImgActivity.class, new Intent().putExtra("imgPosition", 0));
		// settle lets the gallery lay out and place its hotspots before they are tapped.
		settle(50);
		tap(first, hot(true, 0, 0));
		clickPopupRow("钥匙与门锁");
		Intent page = nextStarted(first);
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("102", page.getStringExtra("resId"));
		assertEquals("linked", page.getStringExtra("webType"));

		// The second hotspot lists a link to another overview picture instead of a page.
		tap(first, hot(true, 0, 1));
		clickPopupRow("驾驶舱");
		Intent jump = nextStarted(first);
		assertEquals(HotImgActivity.class.getName(), jump.getComponent().getClassName());

		// the jump shows the linked picture: its own hotspot answers
		HotImgActivity second = open(HotImgActivity.class, jump);
		// The jump Intent selects picture 1, whose own hotspot 0 is tapped to prove that the right
		// picture is shown.
		settle(50);
		assertEquals(PackageManager.getInstance().getList_interpic_car().get(1),
				((Gallery) second.findViewById(R.id.gf_img)).getSelectedItem());
		tap(second, hot(true, 1, 0));
		clickPopupRow("组合仪表");
		assertEquals("303", nextStarted(second).getStringExtra("resId"));

		// a hotspot passed in an Intent keeps its details and offsets
		HotDot dot = hot(true, 0, 1);
		// WebTest.sent passes the Intent through a round trip, so the HotDot must survive being
		// parceled.
		HotDot copy = WebTest.sent(new Intent().putExtra("hot", dot)).getParcelableExtra("hot");
		assertEquals("驾驶舱", copy.getDetails().get(0).getName());
		assertEquals(dot.getDetails().get(0).getToInterPicId(), copy.getDetails().get(0).getToInterPicId());
		// Both offsets are checked to be non-zero first, so the equalities below would catch
		// fields lost in parceling instead of matching two zeros.
		assertTrue(dot.getChangX() > 0 && dot.getChangY() > 0);
		assertEquals(dot.getChangX(), copy.getChangX());
		assertEquals(dot.getChangY(), copy.getChangY());
	}

	/**
	 * Page 303 carries a picture. Its thumbnail opens the inner picture screen, where hotspots
	 * open a dialog, a popup list or another picture.
	 */
	@Test
	public void pagePictureShowsDetailDialogOrListAndLinks() throws Exception {
		Page withPicture = PackageManager.getInstance().findPageById("303");
		WebActivity web = open(WebActivity.class, new Intent().putExtra("page", withPicture).putExtra("ground", "manual"));
		assertEquals(View.VISIBLE, web.findViewById(R.id.web_rl_hotimg).getVisibility());
		web.findViewById(R.id.web_hot_image).performClick();
		Intent i = nextStarted(web);
		assertEquals(InerHotImgActivity.class.getName(), i.getComponent().getClassName());

		InerHotImgActivity pic = open(InerHotImgActivity.class, i);
		tap(pic, hot(false, 0, 0));
		// The first hotspot shows its details straight in a dialog, with no popup in between.
		Dialog one = ShadowDialog.getLatestDialog();
		assertTrue(one.isShowing());
		assertTrue(visibleText(one.getWindow().getDecorView()).contains("转速表\n显示发动机每分钟的转速"));
		// The dialog is closed so that the next dialog read is a new one.
		one.findViewById(R.id.hotimg_dlg_btn_close).performClick();

		// The third hotspot offers a list, and picking a row opens that row's dialog.
		tap(pic, hot(false, 0, 2));
		clickPopupRow("水温表");
		assertTrue(visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("水温表"));

		tap(pic, hot(false, 0, 1));
		// The second hotspot leads to another inner picture, index 1.
		Intent jump = nextStarted(pic);
		assertEquals(InerHotImgActivity.class.getName(), jump.getComponent().getClassName());
		assertEquals(1, jump.getIntExtra("interPic", -1));
	}

	@Test
	public void userManualTreeOpensPages() throws Exception {
		UserManualActivity manual = open(UserManualActivity.class, null);
		ExpandableListView tree = (ExpandableListView) manual.findViewById(R.id.expandlistview);
		assertEquals(6, tree.getExpandableListAdapter().getGroupCount());
		assertTrue(visibleText(tree).startsWith("驾驶前准备\n座椅与安全带\n仪表与指示灯\n驾驶操作"));
		// With all groups collapsed, flat positions equal group indices, so position 4 is group
		// 4's header.
		tree.performItemClick(null, 4, 0); // 启动与熄火
		assertTrue(tree.isGroupExpanded(4));
		// With group 4 open, its children take flat positions 5 and 6, and the list passed along
		// holds only that group's two pages.
		tree.performItemClick(null, 6, 0); // its second page
		Intent i = nextStarted(manual);
		assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("306", ((Page) i.getSerializableExtra("page")).getResource_id());
		assertEquals("manual", i.getStringExtra("ground"));
		assertEquals(2, i.getParcelableArrayListExtra("list").size());
	}

	@Test
	public void maintenanceCategoriesOpenPages() throws Exception {
		// An extra category with an empty page list is appended to the package data, where it
		// shows fourth.
		Category empty = new Category();
		empty.setId("23");
		empty.setName("季节养护");
		empty.setPage(new java.util.ArrayList<Page>());
		// The category is added before the screen opens, so the tree includes it.
		PackageManager.getInstance().getList_maintence().add(empty);
		MaintenanceActivity m = open(MaintenanceActivity.class, null);
		ExpandableListView tree = (ExpandableListView) m.findViewById(R.id.expandlistview);
		assertTrue(visibleText(tree).startsWith("定期保养\n部件更换\n保养须知\n季节养护"));
		tree.performItemClick(null, 3, 0); // a category without pages opens nothing
		assertEquals(null, nextStarted(m));
		// Position 1 expands group 1, whose first child then sits at position 2 and opens page
		// 203.
		tree.performItemClick(null, 1, 0);
		tree.performItemClick(null, 2, 0);
		Intent i = nextStarted(m);
		assertEquals("203", ((Page) i.getSerializableExtra("page")).getResource_id());
		assertEquals("maintain", i.getStringExtra("ground"));
	}

	@Test
	public void carClassShowsServerPictureAndOpensPages() throws Exception {
		// The test runs in two passes: first with no class picture, then after the server picture
		// is fetched into BaseConst.
		CarClassActivity plain = open(CarClassActivity.class, null);
		// The header image is child 0 of the tree, ahead of the groups.
		ImageView header = (ImageView) ((ExpandableListView) plain.findViewById(R.id.expandlistview)).getChildAt(0);
		// settle lets the header load its image before it is read.
		settle(100);
		assertEquals(R.drawable.carclass, shadowOf(header.getDrawable()).getCreatedFromResId());

		// Fetches the class picture; the download runs in the background, hence the wait for
		// BaseConst to hold it.
		new UpdataManager(RuntimeEnvironment.getApplication()).requestImage();
		waitFor(() -> BaseConst.getClassImage() != null);
		CarClassActivity c = open(CarClassActivity.class, null);
		final ExpandableListView tree = (ExpandableListView) c.findViewById(R.id.expandlistview);
		// The header must end up showing a decoded bitmap rather than the bundled resource.
		waitFor(() -> {
			ImageView h = (ImageView) tree.getChildAt(0);
			return h.getDrawable() instanceof BitmapDrawable
					&& shadowOf(h.getDrawable()).getCreatedFromResId() != R.drawable.carclass;
		});
		assertTrue(visibleText(tree).startsWith("外观\n内饰\n车型亮点"));
		// With the header at flat position 0, the groups start at 1, so position 3 is group 2.
		tree.performItemClick(null, 3, 0); // 车型亮点 has no children: its page opens
		Intent i = nextStarted(c);
		assertEquals("405", ((Page) i.getSerializableExtra("page")).getResource_id());
		// Position 1 is group 0. Once it is expanded, its children take positions 2 and 3, and
		// position 3 is its second child, page 402.
		tree.performItemClick(null, 1, 0);
		assertTrue(tree.isGroupExpanded(0));
		tree.performItemClick(null, 3, 0);
		i = nextStarted(c);
		assertEquals("402", ((Page) i.getSerializableExtra("page")).getResource_id());
		assertEquals("carclass", i.getStringExtra("ground"));
	}
}
