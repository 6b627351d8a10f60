/*
 * Shared base for the Robolectric tests. Before each test, startApp starts the CmsServer once per
 * JVM, since the static field outlives single tests. It then points the HTTP proxy at that server,
 * replaces the SD card directory with an empty one and nulls the static singletons of
 * CacheManager, PackageManager and DownloadService, so every test begins like a cold app start.
 * The static helpers then drive the app as a user or the network would: applyPackage and
 * loginNewUser prepare state directly over HTTP, while waitFor and settle pump the main looper
 * alongside real time so answers from worker threads are delivered.
 */
package com.android.nmc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.manager.CacheManager;
import com.android.manager.DownloadManager;
import com.android.manager.PackageManager;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.ZipUtil;
import com.android.service.DownloadService;
import com.lidroid.xutils.http.HttpHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import cms.CmsServer;

/**
 * Runs each test as the app runs on a phone: the content-server stand-in on loopback behind the
 * HTTP proxy setting, the manifest's permissions granted, an empty SD card, and the app's
 * singletons as a fresh start leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static, so one server serves every subclass's tests in the JVM; only the proxy port is
	 * reapplied per test.
	 */
	protected static CmsServer server;
	protected static final File SD = new File("target/sdcard").getAbsoluteFile();

	@Before
	public void startApp() throws Exception {
		if (server == null) {
			server = CmsServer.start();
		}
		CmsServer.setHttpProxy(server.port());
		// Deleting and recreating the directory gives every test an empty SD card, so files
		// written by earlier tests never leak in.
		deleteTree(SD);
		SD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SD.toPath());
		// Clearing these static fields makes the next use of each class start from null, as in a
		// new process.
		newProcess();
		setStatic(PackageManager.class, "pm", null);
		setStatic(DownloadService.class, "DOWNLOAD_MANAGER", null);
		Application app = RuntimeEnvironment.getApplication();
		// Grants every permission the manifest requests, since Robolectric would otherwise report
		// them as not granted to runtime checks.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** Drops CacheManager's open databases and preferences, as a new start of the app finds them. */
	protected static void newProcess() throws Exception {
		// The fields are looked up by name, so renaming one of them in CacheManager makes
		// setStatic throw NoSuchFieldException.
		for (String f : new String[] { "cm", "db_cache", "db_sd", "sp" }) {
			setStatic(CacheManager.class, f, null);
		}
	}

	/**
	 * Puts a served car package on the phone as the app's download and apply paths leave it:
	 * fetched as <sd>/nmc/<pkg>.zip, unpacked by ZipUtil, chosen in the preferences and parsed.
	 */
	protected static void applyPackage(String pkg) throws Exception {
		// The archive goes to ROOT_PATH + pkg + ".zip" and is unpacked into ROOT_PATH + pkg + "/",
		// the same two paths unpacked() and assertApplied read.
		File zip = new File(BaseConst.ROOT_PATH + pkg + ".zip");
		zip.getParentFile().mkdirs();
		// The package name is URL-encoded because names such as 星驰_2016 hold non-ASCII characters.
		java.net.URL url = new java.net.URL("http://203.0.113.5:8201/cms-web/api/car/resource/offline/download/"
				+ java.net.URLEncoder.encode(pkg, "UTF-8") + ".zip");
		try (java.io.InputStream in = url.openStream()) {
			// REPLACE_EXISTING lets a test apply the same package again without failing on the old
			// zip.
			java.nio.file.Files.copy(in, zip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		if (!new ZipUtil().unZip(zip.getPath(), BaseConst.ROOT_PATH + pkg + "/")) {
			throw new AssertionError("unzip failed: " + pkg);
		}
		// These preference keys, spelled as they stand, are the ones ApplyTest.assertApplied later
		// reads back.
		CacheManager.getInstance().putShare("current_package", pkg);
		CacheManager.getInstance().putShare("current_package_verison", "1.0");
		PackageManager.getInstance().decodeXml(false, pkg);
	}

	/** The package's download has finished and DownloadManager has unpacked it. */
	protected static boolean unpacked(String pkg) {
		DownloadManager dm = DownloadService.getDownloadManager(RuntimeEnvironment.getApplication());
		// All four must hold: the download entry exists and finished, the unzip state is 0, and
		// category.xml is on disk; a finished download that is not unpacked yet still gives false.
		return dm.getSurePackage(pkg) != null && dm.getSurePackage(pkg).getState() == HttpHandler.State.SUCCESS
				&& dm.getUnzipState() == 0 && new File(BaseConst.ROOT_PATH + pkg + "/category.xml").exists();
	}

	/** A POST to the content server as the app sends it: a JSON body, and the token header when given. */
	protected static JSONObject post(String api, JSONObject body, String token) throws Exception {
		// There is no setRequestMethod call: HttpURLConnection sends a POST once getOutputStream
		// is used with setDoOutput(true).
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"http://203.0.113.5:8201/cms-web" + api).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json;charset=utf-8");
		if (token != null) {
			c.setRequestProperty("token", token);
		}
		try (java.io.OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		// getInputStream throws IOException on HTTP error statuses, so a failing endpoint surfaces
		// as an exception, not as a JSON body.
		try (java.io.InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** Registers a fresh user on the content server and keeps its login as LoginActivity does; returns its id. */
	protected static int loginNewUser() throws Exception {
		// nanoTime makes each name unique within the run, so registration never collides with an
		// earlier test's user on the shared server.
		String name = "u" + System.nanoTime() + "@example.com";
		JSONObject cred = new JSONObject().put("userName", name).put("password", "pw123456");
		// The register body is a copy of cred plus devicePlatform, so cred itself stays the plain
		// login body sent next.
		post("/api/cms/user/register", new JSONObject(cred.toString()).put("devicePlatform", "android"), null);
		JSONObject r = post("/api/cms/user/login", cred, null);
		CacheManager cm = CacheManager.getInstance();
		cm.putShare("username", name);
		// Stores the id and token the login answer returned; e.g. an answer with user id 7 leaves
		// userId 7 in the preferences and the method returns 7.
		cm.putShare("userId", r.getJSONObject("user").getInt("id"));
		cm.putShare("token", r.getString("token"));
		return r.getJSONObject("user").getInt("id");
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on c itself, not inherited ones; a static
		// field takes null as the target object.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Depth-first: children go before their directory, since File.delete fails on a non-empty
	 * directory; a missing path gives null children and a delete that does nothing.
	 */
	protected static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	/** Runs the main looper, as the phone would, until the condition holds (HTTP answers arrive from worker threads). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fifteen seconds of wall-clock time; idle() runs only messages already due and does not
		// advance the looper clock, so conditions that need delayed messages use
		// AccountTest.waitTicking instead.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Short real sleeps give worker threads time to post their results between idles.
			Thread.sleep(20);
		}
	}

	/** Lets queued HTTP answers and main-looper work settle for a while. */
	protected static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle after the deadline runs whatever was posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that the given one started last, or null. */
	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The text of every shown TextView under the view, in order, one per line. */
	protected static String visibleText(View v) {
		StringBuilder sb = new StringBuilder();
		collectText(v, sb);
		return sb.toString();
	}

	private static void collectText(View v, StringBuilder sb) {
		// A view that is not VISIBLE prunes its whole subtree, so text under a hidden parent is
		// skipped.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews add no blank lines; Button and EditText extend TextView, so their text
		// is collected too.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectText(g.getChildAt(i), sb);
			}
		}
	}
}
