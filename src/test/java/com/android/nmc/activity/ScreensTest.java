/*
 * Renders screens and standalone row layouts with native graphics at a fixed 360×640dp
 * extra-high-density configuration. It checks that the picture screens end up with decoded
 * drawables and that list rows measure the same height empty as filled. The height helper inflates
 * a layout, sets the listed texts and measures it without limits.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.manager.PackageManager;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Screens as the phone draws them: native graphics, the mode of the README's start (AppStart). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest extends AppTestBase {

	/** The overview picture, a page's embedded picture and its own picture screen decode the package's files. */
	@Test
	public void pictureScreensShowThePackagesPictures() throws Exception {
		applyPackage("星驰_2015");
		// Page 303 is opened in the manual section; tapping its embedded picture starts the inner
		// picture screen, which is then built from that very intent so it gets the same extras.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent()
				.putExtra("page", PackageManager.getInstance().findPageById("303")).putExtra("ground", "manual")).setup().get();
		assertNotNull(((ImageView) web.findViewById(R.id.web_hot_image)).getDrawable());
		web.findViewById(R.id.web_hot_image).performClick();
		Activity inner = Robolectric.buildActivity(InerHotImgActivity.class, nextStarted(web)).setup().get();
		// The hot-picture screen is opened at position 0.
		Activity hot = Robolectric.buildActivity(HotImgActivity.class, new Intent().putExtra("imgPosition", 0)).setup().get();
		for (Activity a : new Activity[] { inner, hot }) {
			assertNotNull(((ImageView) a.findViewById(R.id.iv)).getDrawable());
		}
	}

	/** Message and download rows take the height their layout measures while empty; filled in, they need no more. */
	@Test
	public void rowLayoutsMeasureWhileEmptyToTheHeightOfTheirLines() {
		// Each pair compares the empty row with the same row holding sample title, content and
		// date lines; equal heights mean the text fits in lines already measured.
		assertEquals(height(R.layout.item_message), height(R.layout.item_message, R.id.msg_item_title, "欢迎使用车主手册",
				R.id.msg_item_content, "下载您的车型包后", R.id.msg_item_date, "2016-03-01 09:00:00"));
		assertEquals(height(R.layout.item_download), height(R.layout.item_download, R.id.download_label, "云途_2016",
				R.id.download_filesize, "完整版 0.00MB", R.id.download_tv_tip, "正在下载文字和图片：39%"));
	}

	/** The layout measured as the adapters measure it, with the given views' texts (id, text, ...). */
	private static int height(int layout, Object... texts) {
		View v = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
		// texts alternates view id and text, so the loop steps by two and casts each half; an odd
		// length reads past the end.
		for (int i = 0; i < texts.length; i += 2) {
			((TextView) v.findViewById((Integer) texts[i])).setText((String) texts[i + 1]);
		}
		// Both dimensions are UNSPECIFIED, so the height is the layout's natural one and is not
		// cut by any parent.
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		v.measure(unspecified, unspecified);
		return v.getMeasuredHeight();
	}
}
