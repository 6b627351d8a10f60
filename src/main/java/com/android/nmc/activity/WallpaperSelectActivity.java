/*
 * Lists the image files in the wallpaper directory as a grid and records the one the user taps.
 * onCreate reads the stored path under the "iv_choose" key before setupView builds the list, so a
 * matching entry starts marked as chosen. setupView keeps only entries with image extensions,
 * wraps them in Wallpaper items and hands them to VerticalAdapter. The click listener clears every
 * chosen flag, marks the tapped item, refreshes the adapter and stores the new path when it
 * differs from the stored one.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.manager.CacheManager;
import com.android.model.Wallpaper;
import com.android.nmc.R;
import com.android.nmc.adapter.VerticalAdapter;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;

import java.io.File;
import java.util.ArrayList;

public class WallpaperSelectActivity extends Activity {

	private GridView gridview;

	private ArrayList<Wallpaper> list;

	private File[] filelist;

	private String imgurl;

	private BtnMusicUtils btnMusic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpaper_select);
		// Must be read before setupView, which compares each file path against it; it defaults to
		// an empty string, so nothing is marked when no choice has been stored.
		imgurl = CacheManager.getInstance().getShare("iv_choose", "");
		btnMusic = new BtnMusicUtils(this);
		setupView();
	}

	private void setupView() {
		gridview = (GridView) findViewById(R.id.gridview);
		list = new ArrayList<Wallpaper>();
		File file = new File(BaseConst.getWallPaperPath());
		// listFiles returns null when the directory is missing or unreadable; in that case, as
		// with an empty directory, no adapter or click listener is set.
		filelist = file.listFiles();
		if (filelist != null && filelist.length > 0) {
			for (int i = 0; i < filelist.length; i++) {
				File onefile = filelist[i];
				if (onefile.isFile()) {
					Wallpaper item = new Wallpaper();
					String filename = onefile.getName();
					int dot = filename.lastIndexOf(".");
					// Skips names with no dot and names whose only dot is the first character,
					// such as ".png".
					if (dot <= 0) {
						continue;
					}
					// Takes the text after the last dot, so "a.b.PNG" yields "PNG", which the
					// checks below lower-case before comparing.
					String subname = filename.substring(dot + 1,filename.length());
					if (subname.toLowerCase().equals("jpg") || subname.toLowerCase().equals("jpeg")
							|| subname.toLowerCase().equals("bmp") || subname.toLowerCase().equals("png") || subname.toLowerCase().equals("gif")) {
						// The id is the index in the raw directory listing, so skipped entries
						// leave gaps in the ids.
						item.setId(i);
						item.setImageuri(onefile.getPath());
						list.add(item);
						if (imgurl.equals(item.getImageuri())) {
							item.setChosen(true);
						}
					}
				}
			}
			final VerticalAdapter adapter = new VerticalAdapter(list, WallpaperSelectActivity.this);
			gridview.setAdapter(adapter);
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					btnMusic.playMusic();
					// Clearing every flag first leaves only the tapped item chosen after the
					// click.
					for (Wallpaper wallpaper : list) {
						wallpaper.setChosen(false);
					}
					Wallpaper item = list.get(position);
					item.setChosen(true);
					list.set(position, item);
					adapter.updata();
					String url = item.getImageuri();
					ImageView check = (ImageView) view
							.findViewById(R.id.iv_check);
					// Shows the tapped cell's check mark directly, in addition to the adapter
					// refresh.
					check.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(url)) {
						// Write only when the path differs from the one stored last.
						if(!url.equalsIgnoreCase(imgurl)){
							CacheManager.getInstance().putShare("iv_choose", url);
							imgurl = url;
						}
					}
				}
			});
		}
	}
}
