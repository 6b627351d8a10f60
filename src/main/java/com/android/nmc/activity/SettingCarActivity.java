/*
 * Shows the car settings screen: rows that open the update, legal notice, disclaimer, background
 * and text size screens, a sound toggle, and a cache-clearing popup. onResume recolors the
 * right-arrow icons from the stored "color" share. initView reads the cache folder size into
 * fileSize and shows it in tv_fileSize. A clear goes clearCache → popup → confirmation dialog →
 * CacheManager delete and clear calls that take handler, and handleMessage then recomputes
 * fileSize and its label. fileSize is shared by initView, clearCache and the handler, so the "no
 * cache" check in clearCache uses the last size computed by either of them.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.manager.CacheManager;
import com.android.model.Car;
import com.android.model.Car4sshop;
import com.android.model.CarYear;
import com.android.model.VideoDown;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.view.ActionbarDetail;
import com.android.nmc.view.DialogImpl;
import com.android.nmc.view.MyDialog;
import com.android.nmc.view.RegistDialog;

import java.io.File;

/**
 * Registered in initView as the click listener for six rows; onClick dispatches on the clicked
 * view's id.
 */
public class SettingCarActivity extends Activity implements OnClickListener {
	private ImageView iv_icon_rightone;
	private ImageView iv_icon_righttwo;
	private ImageView iv_icon_rightthree;
	private ImageView iv_icon_rightfife;
	private ImageView iv_icon_rightsix;
	private RegistDialog registdialog;
	private View clearVideo;
	/**
	 * CacheManager singleton, used both for the "music" flag and for every cache deletion on this
	 * screen.
	 */
	CacheManager mCache;
	private ToggleButton mTogBtn;
	private MyDialog loadingDialog;
	private BtnMusicUtils btnMusic;

	private AudioManager mAudioManager;
	RelativeLayout update;
	String currentVersion = "";
	private ActionbarDetail setting_bar;
	private int colors;
	private TextView tv_fileSize;
	private Handler handler;
	/**
	 * Cache folder size after integer division by 1,000,000; set in initView and in the handler,
	 * and read by clearCache to decide whether there is anything to clear.
	 */
	Long fileSize;
	/**
	 * Overlay that is visible while the clear-cache popup is open; the popup's dismiss listener
	 * hides it again.
	 */
	private View cover_setback;


	/**
	 * The handler is created after initView, and loadingDialog after the handler. Both must exist before
	 * a cache-clear message arrives, because handleMessage uses loadingDialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settingcar);
		mCache = CacheManager.getInstance();
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);  
		registdialog = new RegistDialog(this);
		btnMusic = new BtnMusicUtils(this);
		initView();

		// This handler is passed to clearCacheVideo (what 0) and clearCacheImg (what 1). Every
		// message shows the success toast and closes the loading dialog, and both recompute the size shown.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.clear_cache_success), Toast.LENGTH_SHORT).show();
				loadingDialog.dismissLoadingdlg();
				switch(msg.what){
				case 0:
				case 1:
					// The result is assigned to a Long, so this is long division and truncates:
					// 2,500,000 gives 2, and anything under 1,000,000 gives 0, which makes the
					// next clearCache report that there is no cache.
					fileSize = CacheManager.getFolderSize(new File(BaseConst.CachePATH))/1000000;
					tv_fileSize.setText(fileSize+"MB");
					break;
				default:
					break;
				}
			}
		};
		loadingDialog = new MyDialog(this);
		setting_bar = (ActionbarDetail) findViewById(R.id.setting_bar);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so a color stored while another screen was open shows on return; a
		// value matching none of the three constants leaves the icons as they were.
		colors = CacheManager.getInstance().getShare("color", 0);
		setting_bar.changeImg(colors);
		if(colors == BaseConst.COLOR_BLUE){
			iv_icon_rightone.setImageResource(R.drawable.icon_right_blue);
			iv_icon_righttwo.setImageResource(R.drawable.icon_right_blue);
			iv_icon_rightthree.setImageResource(R.drawable.icon_right_blue);
			iv_icon_rightfife.setImageResource(R.drawable.icon_right_blue);
			iv_icon_rightsix.setImageResource(R.drawable.icon_right_blue);
		}else if(colors == BaseConst.COLOR_GOLD){
			iv_icon_rightone.setImageResource(R.drawable.icon_right_gold);
			iv_icon_righttwo.setImageResource(R.drawable.icon_right_gold);
			iv_icon_rightthree.setImageResource(R.drawable.icon_right_gold);
			iv_icon_rightfife.setImageResource(R.drawable.icon_right_gold);
			iv_icon_rightsix.setImageResource(R.drawable.icon_right_gold);
		}else if(colors == BaseConst.COLOR_RED){
			iv_icon_rightone.setImageResource(R.drawable.icon_right_red);
			iv_icon_righttwo.setImageResource(R.drawable.icon_right_red);
			iv_icon_rightthree.setImageResource(R.drawable.icon_right_red);
			iv_icon_rightfife.setImageResource(R.drawable.icon_right_red);
			iv_icon_rightsix.setImageResource(R.drawable.icon_right_red);
		}
	}
	private void initView() {
		findViewById(R.id.update).setOnClickListener(this);
		findViewById(R.id.clear_cache).setOnClickListener(this);
		findViewById(R.id.background_select).setOnClickListener(this);
		findViewById(R.id.size).setOnClickListener(this);
		findViewById(R.id.legal_notice).setOnClickListener(this);
		findViewById(R.id.rl_disclaimer).setOnClickListener(this);
		tv_fileSize = (TextView)findViewById(R.id.tv_filesize);
		iv_icon_rightone = (ImageView)findViewById(R.id.iv_icon_rightone);
		iv_icon_righttwo = (ImageView)findViewById(R.id.iv_icon_righttwo);
		iv_icon_rightthree = (ImageView)findViewById(R.id.iv_icon_rightthree);
		iv_icon_rightfife = (ImageView)findViewById(R.id.iv_icon_rightfife);
		// Computed once here; after this only the handler recomputes it, when a clear finishes.
		fileSize = CacheManager.getFolderSize(new File(BaseConst.CachePATH))/1000000;
		iv_icon_rightsix = (ImageView)findViewById(R.id.iv_icon_rightsix);
		tv_fileSize.setText(fileSize+"MB");
		
		cover_setback = findViewById(R.id.cover_setback);

		mTogBtn = (ToggleButton) findViewById(R.id.mTogBtn);
		
		// The "music" share defaults to true, so the toggle starts checked on first run. The state
		// is set before the listener below is attached, so this initial setChecked does not run
		// onCheckedChanged.
		if(mCache.getShare("music", true)){              
			mTogBtn.setChecked(true);
		}else{
			mTogBtn.setChecked(false);
		}
		
		mTogBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				btnMusic.playMusic();
				// Checked sets the music stream volume to 3 and stores true; unchecked sets the
				// system stream volume to 0 and stores false. The flags value 5 is
				// AudioManager.FLAG_SHOW_UI (1) plus FLAG_PLAY_SOUND (4).
				if (isChecked) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,3, 5);
					mCache.putShare("music", true);
				} else {
					mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,0, 5);
					mCache.putShare("music", false);
				}
			}
		});
	}

	/**
	 * 清理缓存
	 */
	private void clearCache() {
		// fileSize is unboxed here; a value of 0 means under 1,000,000 of getFolderSize's units,
		// and only a toast is shown, with no popup.
		if(fileSize == 0){
			Toast.makeText(this, "没有缓存！", Toast.LENGTH_SHORT).show();
		}else{
			
			WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			
			// The popup is 90% of the screen width and 30% of its height, cast to int; e.g. a
			// 1080×1920 screen gives 972×576.
			int scr_height = wm.getDefaultDisplay().getHeight();
			int scr_width = wm.getDefaultDisplay().getWidth();
			int height=(int)(scr_height * 0.3);
			int width=(int)(scr_width * 0.9);
			final PopupWindow pop = new PopupWindow(width, height);

			// 获取布局文件
			final View clear_window = LayoutInflater.from(this).inflate(R.layout.clearcache_dialog_layout, null);

			pop.setContentView(clear_window);

			pop.setAnimationStyle(R.style.PopupAnimation);

			// PopupWindow needs a background drawable for setOutsideTouchable to close it on an
			// outside touch on older Android versions.
			pop.setBackgroundDrawable(new BitmapDrawable() );
			pop.setOutsideTouchable(true);

			pop.setFocusable(true);

			clear_window.requestFocus();

			// bt1 only supplies the window token; the popup sits at the bottom of the window, 20
			// px up from the edge.
			pop.showAtLocation((View) findViewById(R.id.bt1), Gravity.BOTTOM, 0, 20);
			// Every way of closing the popup (cancel, either clear button, an outside touch) goes
			// through pop.dismiss, so the dismiss listener always hides this cover again.
			cover_setback.setVisibility(View.VISIBLE);
			
			clear_window.findViewById(R.id.pop_cancel).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							pop.dismiss();
						}
					});

			pop.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					cover_setback.setVisibility(View.GONE);
				}
			});
			
			clearVideo = clear_window.findViewById(R.id.pop_clearvideo);
			clearVideo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is closed before the confirmation dialog opens, so the cover is
					// already hidden while the user confirms.
					pop.dismiss();
					registdialog.showSuredlg("是否确定清除？", new DialogImpl() {
						@Override
						public boolean determine(Object object) {
							// The loading dialog stays up until handler receives the clear
							// message; the stored VideoDown records are deleted before the cached
							// video files are cleared.
							loadingDialog.showLoadingdlg("正在清除...");
							mCache.deleteAll(VideoDown.class);
							mCache.clearCacheVideo(handler);
							return true;
						}
						@Override
						public boolean cancel(Object object) {
							return false;
						}
					}, "确定", "取消");
				}
			});
			Button clearMsg = (Button)clear_window.findViewById(R.id.pop_clearmessage);
			clearMsg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pop.dismiss();
					registdialog.showSuredlg("是否确定清除？", new DialogImpl() {
						@Override
						public boolean determine(Object object) {
							loadingDialog.showLoadingdlg("正在清除...");
							// This branch removes Car4sshop records through deleteAllInSD and the
							// CarYear and Car tables, then clears cached images with handler.
							mCache.deleteAllInSD(Car4sshop.class);
							mCache.deleteAll(CarYear.class);
							mCache.deleteAll(Car.class);
							mCache.clearCacheImg(handler);
							return true;
						}
						@Override
						public boolean cancel(Object object) {
							return false;
						}
					}, "确定", "取消");
				}
			});
			
			
		}
	}

	@Override
	public void onClick(View v) {
		// The click sound plays for every registered row before the switch dispatches.
		btnMusic.playMusic();

		switch (v.getId()) {
		case R.id.update:
			Intent intent = new Intent(SettingCarActivity.this,UpdateActivity.class);
			startActivity(intent);
			break;
		case R.id.clear_cache:
			clearCache();
			break;
		case R.id.legal_notice:
			Intent intent2 = new Intent(SettingCarActivity.this,DeclarationActivity.class);
			startActivity(intent2);
			break;
		// Legal notice and disclaimer both open DeclarationActivity; they differ only in the
		// "type" extra, set here to "disclaimer".
		case R.id.rl_disclaimer:
			Intent intent3 = new Intent(SettingCarActivity.this,DeclarationActivity.class);
			String type= "disclaimer";
			intent3.putExtra("type", type);
			startActivity(intent3);
			break;
		case R.id.background_select:
			startActivity(new Intent(this, BackgroundSelectActivity.class));
			break;
		case R.id.size:
			startActivity(new Intent(this, TextSizeActivity.class));
			break;
		default:
			break;
		}
	}
}
