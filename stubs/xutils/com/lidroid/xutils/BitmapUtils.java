// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project: shows a picture from a
// local absolute path or an http(s) URL in a view, loading and decoding it off the main thread.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BitmapUtils {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xutils-bitmap");
			t.setDaemon(true);
			return t;
		}
	});
	private final Context context;
	private final File cacheDir;
	private final long cacheSize;
	private int loadingImage, failedImage;
	/** The last uri asked for each view (main thread only), so a late result for a reused view is dropped. */
	private final Map<View, String> pending = new WeakHashMap<View, String>();

	public BitmapUtils(Context context) {
		// With no cache path, this stub keeps nothing on disk and decodes each download straight
		// from memory, whereas xUtils falls back to a default cache folder under the app's cache
		// directory.
		this(context, null, 0, 0);
	}

	/**
	 * Downloaded pictures are kept in diskCachePath, the oldest removed beyond diskCacheSize bytes.
	 * memoryCacheSize bounds the memory cache, which this stand-in doesn't keep.
	 */
	public BitmapUtils(Context context, String diskCachePath, int memoryCacheSize, int diskCacheSize) {
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
		cacheDir = diskCachePath == null ? null : new File(diskCachePath);
		cacheSize = diskCacheSize;
	}

	public void configDefaultLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		failedImage = resId;
	}

	/** Shows the loading image, then the picture, or the failed image when it can't be had. */
	public void display(final View view, final String uri) {
		pending.put(view, uri);
		show(view, null, loadingImage);
		if (TextUtils.isEmpty(uri)) {
			show(view, null, failedImage);
			return;
		}
		final Handler main = new Handler(Looper.getMainLooper());
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (uri.equals(pending.get(view))) {
							pending.remove(view);
							show(view, bitmap, failedImage);
						}
					}
				});
			}
		});
	}

	private void show(View view, Bitmap bitmap, int resId) {
		if (view instanceof ImageView) {
			if (bitmap != null)
				((ImageView) view).setImageBitmap(bitmap);
			else if (resId != 0)
				((ImageView) view).setImageResource(resId);
		} else if (bitmap != null) {
			view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
		} else if (resId != 0) {
			view.setBackgroundResource(resId);
		}
	}

	private Bitmap load(String uri) {
		try {
			File file;
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				file = cacheDir == null ? null : new File(cacheDir, md5(uri));
				if (file == null || !file.isFile()) {
					byte[] data = fetch(uri);
					if (file == null)
						return decode(data);
					cacheDir.mkdirs();
					File tmp = new File(cacheDir, file.getName() + ".tmp");
					FileOutputStream out = new FileOutputStream(tmp);
					try {
						out.write(data);
					} finally {
						out.close();
					}
					tmp.renameTo(file);
					trimCache();
				}
			} else {
				file = new File(uri);
			}
			// Read as bytes: decodeFile needs the file descriptor, which Robolectric's native
			// graphics can't reach on Java 17 without --add-opens.
			return file.isFile() ? decode(java.nio.file.Files.readAllBytes(file.toPath())) : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] fetch(String uri) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
		try {
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			if (c.getResponseCode() >= 400)
				throw new IOException("HTTP " + c.getResponseCode());
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} finally {
			c.disconnect();
		}
	}

	/** Decodes the bytes, scaled down by powers of two to about the screen size. */
	private Bitmap decode(byte[] data) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int max = Math.max(Math.max(dm.widthPixels, dm.heightPixels), 1);
		o.inSampleSize = 1;
		while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= max)
			o.inSampleSize *= 2;
		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, o);
	}

	private void trimCache() {
		File[] files = cacheDir.listFiles();
		if (files == null || cacheSize <= 0)
			return;
		long total = 0;
		for (File f : files)
			total += f.length();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > cacheSize; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}

	private static String md5(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
