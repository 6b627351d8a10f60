/*
 * Walks the app's start-up chain under Robolectric and records each screen. start() resolves the
 * launcher intent, builds that activity and runs the main looper on a ticking clock through
 * runAsPhone. It then hands the activity to screen(), which lays the decor view out at a fixed
 * pixel size, waits with settle, draws it into a PNG and prints its visible text. When the screen
 * holds the guide pager, swipeLeft turns it page by page before the try button is clicked. The
 * next started intent feeds the next turn of the loop, which ends when nothing more is started or
 * after nine screens.
 */
package com.android.nmc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app as its host does (README: "Start the app"): launches the manifest's launcher
 * activity, follows each activity it starts, idles the main looper as the phone would, and for
 * each screen prints its visible text and saves target/screens/NN-Name.png. On the guide it swipes
 * to the last page and presses the try button, as a user would. Not a *Test, so the normal test
 * run skips it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {
	/**
	 * 720x1280 pixels equals the configured 360x640 dp at xhdpi (2 pixels per dp), so measuring at
	 * this size gives the layout a phone-sized window.
	 */
	private static final int W = 720, H = 1280;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		// n starts at 1 and stops before 10, so at most nine screens are captured; it also numbers
		// the file names, e.g. n=3 with an activity class Foo gives "03-Foo".
		for (int n = 1; intent != null && n < 10; n++) {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() runs the create, start, resume and visible lifecycle steps before the looper
			// is advanced.
			Activity activity = Robolectric.buildActivity(c, intent).setup().get();
			runAsPhone(3000);
			String name = String.format("%02d-%s", n, c.getSimpleName());
			screen(activity, dir, name);
			ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_viewpager);
			if (pager != null) {
				// Swipes until the pager reaches its adapter's last page, capped at eight tries so
				// a swipe that does not turn the page cannot loop forever.
				for (int i = 0; i < 8 && pager.getCurrentItem() < pager.getAdapter().getCount() - 1; i++) {
					swipeLeft(pager);
				}
				screen(activity, dir, name + "-last");
				activity.findViewById(R.id.guide_btn_try).performClick();
				runAsPhone(500);
			}
			// getNextStartedActivity returns null when nothing was started, which ends the loop;
			// each call consumes the intent it returns.
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	/** Prints the screen's visible text and saves it as a PNG. */
	private static void screen(Activity activity, File dir, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Measure, layout and settle run twice: images requested during the first pass may arrive
		// during settle and change sizes, so the second pass lays out with them in place.
		for (int i = 0; i < 2; i++) {
			// the pictures that the layout asks for come in while the clock stands
			root.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, W, H);
			settle(300);
		}
		Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, name + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen " + name + " (" + png.getPath() + ")\n" + visibleText(root));
	}

	/** Lets the main looper run, delayed messages included, while HTTP answers come in. */
	private static void runAsPhone(long millis) throws Exception {
		// Steps in 50 ms slices: idleFor advances the looper clock so delayed messages fire, and
		// the real sleep lets background HTTP threads deliver; e.g. 3000 gives 60 slices, about
		// three seconds on both clocks.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** A finger drag from right to left across the view. */
	private static void swipeLeft(View v) throws Exception {
		// All events share one down time, as a single gesture must; x runs from 90% of W (648 px)
		// in ten moves of 8% (57.6 px each) to 10% (72 px) on ACTION_UP, at the view's vertical
		// middle.
		long down = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, W * 0.9f, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Advancing the clock 10 ms between moves gives the pager a time delta, so it can
			// measure the drag's speed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					W * (0.9f - 0.08f * i), y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, W * 0.1f, y, 0));
		// Half a second lets the page change finish before getCurrentItem is read again by the
		// caller's loop.
		runAsPhone(500);
	}
}
