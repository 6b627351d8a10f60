/*
 * Shows one interactive picture from the package's picture list, picked by the "interPic" extra,
 * scaled to fit the screen with a marker view over each hot dot. caculate decodes the image, works
 * out the fitted size and centring offsets, and writes each dot's screen position back into its
 * HotDot. The touch listener keeps the last touch point, and the click listener matches that point
 * against those positions. A matched dot with one detail either opens another picture in a new
 * instance of this activity or shows a detail dialog. A dot with several details lists them in a
 * popup. caculate runs again on configuration changes and clears the old markers first.
 */
package com.android.nmc.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.model.HotDot;
import com.android.model.HotdotDetail;
import com.android.model.InterPic;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BaseUtils;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.view.MyDialog;

import java.util.ArrayList;
import java.util.List;

public class InerHotImgActivity extends Activity  {
	InterPic mInterPic;
	private ArrayList<HotDot> list;
	private ArrayList<InterPic> list_interPic;
	private Bitmap dot;
	private RelativeLayout mRl;
	private MyDialog mDialog;
    CacheManager mCache;
	/**
	 * Half the side of the square hit box around each dot. A tap selects a dot only if it is no
	 * more than this many pixels from the dot on both axes.
	 */
	private int tapTolerance;
	/**
	 * Last touch point within iv. The touch listener writes it and the click listener, which fires
	 * afterwards, reads it.
	 */
	private int lastX;
	private int lastY;
	private TextView v;
	private ImageView iv_changeScr;
	private ImageButton btn_back;
	private LinearLayout mlLayout;
	private PopupWindow pop;
	private BtnMusicUtils btnMusic;
	private float density;
	private Bitmap bitmap;
	/**
	 * Marker views currently added to mRl, kept so clearhot can remove them before caculate adds a
	 * fresh set.
	 */
	List<TextView> list_tv;
	private ImageView iv;
	/**
	 * Pixel size of the image once fitted to the screen, set by caculate.
	 */
	private int iv_width;
	private int iv_height;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hotimg);
		mRl = (RelativeLayout) findViewById(R.id.rl_hotimg);
		tapTolerance = BaseUtils.dip2px(getApplicationContext(), 20);
		dot = BitmapFactory.decodeResource(getResources(),
				R.drawable.hotdot_defult);
		mCache = CacheManager.getInstance();
		btnMusic = new BtnMusicUtils(this);
		list_interPic = PackageManager.getInstance().getList_interpic_html();
		Intent intent = getIntent();
		// If the extra is absent, the first picture is selected.
		mInterPic = list_interPic.get(intent
				.getIntExtra("interPic", 0));
		mDialog = new MyDialog(this);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		density = metric.density;
		setupViews();
		// setupViews must run first: caculate, reached through initView, puts the bitmap on iv,
		// and setupViews is where iv is looked up.
		initView();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reruns the fit against the new display size. caculate clears the old markers, so they do
		// not pile up.
		caculate(mInterPic);
	}
	private void initView() {

		iv_changeScr = (ImageView) findViewById(R.id.iv_change_screen);
		iv_changeScr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons stay disabled for one second after a rotation request, and enableHandler
				// message 1 re-enables them. Removing any pending message first makes repeated
				// taps restart the full second.
				iv_changeScr.setEnabled(false);
				btn_back.setEnabled(false);
				enableHandler.removeMessages(1);
                enableHandler.sendEmptyMessageDelayed(1, 1000);
				// Only an exact landscape or portrait request toggles. Any other requested value
				// leaves the orientation unchanged, although both buttons are still disabled for a
				// second.
				int orientation = getRequestedOrientation();
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {

					iv_changeScr.setImageResource(R.drawable.icon_small_screen);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {

					iv_changeScr.setImageResource(R.drawable.full);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		});
		findViewById(R.id.iv_btn_left).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_btn_right).setVisibility(View.INVISIBLE);
		findViewById(R.id.gf_img).setVisibility(View.INVISIBLE);
		caculate(mInterPic);
	}

	private void setupViews() {
		mlLayout = new LinearLayout(this);
		mlLayout.setOrientation(LinearLayout.VERTICAL);
		pop = new PopupWindow(mlLayout, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_dialog));
		pop.setOutsideTouchable(true);
		
		iv = (ImageView) findViewById(R.id.iv);
		iv.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning false lets the event reach the click listener, which uses this point.
				lastX = (int) event.getX();
				lastY = (int) event.getY();
				return false;
			}
		});
		// 设置Click监听器
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// 点击位置落在热点范围内时响应该热点
				for(final HotDot hot : list) {
					// The box is checked against the centred screen positions set by caculate.
					// Only the first matching dot in list order responds, because the break below
					// ends the loop.
					if ((lastX >= hot.get_x() - tapTolerance
							&& lastX <= hot.get_x()  + tapTolerance
							&& lastY >= hot.get_y() - tapTolerance
							&& lastY <= hot.get_y()  + tapTolerance
							)
							) {
						btnMusic.playMusic();
						if (hot.getDetails().size() == 1) {
							final HotdotDetail mDetail = hot.getDetails().get(0);
							if (!TextUtils.isEmpty(mDetail.getToInterPicId())) {
								// Linear search for the picture whose id equals the link target.
								// If no picture matches, nothing opens.
								for (int i = 0; i < list_interPic.size(); i++) {
									if (list_interPic.get(i).getId().equals(mDetail.getToInterPicId())) {
										Intent mIntent = new Intent(InerHotImgActivity.this, InerHotImgActivity.class);
										mIntent.putExtra("interPic", i);
										startActivity(mIntent);
										break;
									}
								}
							}else {
								mDialog.showhotImgdlg(mDetail);
							}
							
						}else if (hot.getDetails().size() > 1) {
							// Length in characters of the longest detail name, used to size the
							// popup.
							int maxlenght = 0;
							mlLayout.removeAllViews();
							for (int i = 0; i < hot.getDetails().size(); i++) {
								final TextView v = new TextView(
										getApplicationContext());
								v.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.icon_right, 0);
								v.setGravity(Gravity.LEFT);
								v.setCompoundDrawablePadding(3);
								v.setPadding(5, 5, 5, 5);
								v.setLayoutParams(new LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT));
								mlLayout.addView(v, new LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT));
								final HotdotDetail mDetail = hot.getDetails().get(i);
								// 记录最长的名字长度，用于计算弹窗宽度
								int nameLength = mDetail.getName().length();
								if (nameLength > maxlenght)
									maxlenght = nameLength;
								v.setText(mDetail.getName());
								v.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View view) {

										if (!TextUtils.isEmpty(mDetail.getToInterPicId())) {
											for (int i = 0; i < list_interPic.size(); i++) {
												if (list_interPic.get(i).getId().equals(mDetail.getToInterPicId())) {
													Intent mIntent = new Intent(InerHotImgActivity.this, InerHotImgActivity.class);
													mIntent.putExtra("interPic", i);
													startActivity(mIntent);
													break;
												}
											}
										}else{
											mDialog.showhotImgdlg(mDetail);
										}
									}
								});
							}
							pop.update();

							// 设置每一个小弹窗的宽度
							int popw = (int) ((maxlenght * 15 * density) + 40 * density);
							pop.setWidth(popw);
							// Dismissing first makes showAtLocation place the popup afresh at this
							// dot.
							if (pop.isShowing()) {
								pop.dismiss();
							}
							// Measuring with unspecified specs gives the list's natural height.
							// That lets the popup sit centred on the dot's x, with its bottom 6 dp
							// above the dot.
							pop.getContentView().measure(0,0);
							int pop_h = pop.getContentView().getMeasuredHeight();
							pop.showAtLocation(iv, Gravity.LEFT | Gravity.TOP,
									(int) (hot.get_x() - (popw / 2)),
									(int) (hot.get_y() - (pop_h + 6 * density)));
						}
						break;
					}
				}
			}
		});
		btn_back = (ImageButton) findViewById(R.id.btn);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnMusic.playMusic();
				finish();
			}
		});
	}
	private void caculate(InterPic myInterPic){
		clearhot();
		if (list_tv == null) {
			list_tv = new ArrayList<TextView>();
		}
		// decodeFile gives null for a file it cannot read, so the path must name a decodable
		// image. The copy is a mutable ARGB_8888 bitmap.
		bitmap = BitmapFactory.decodeFile(BaseConst.getPacturePath() + myInterPic.getPic_file()).copy(Config.ARGB_8888, true);
		int scrWidth = getWindowManager().getDefaultDisplay().getWidth();
		int scrHeight = getWindowManager().getDefaultDisplay().getHeight();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float screenRatio = (float) scrWidth / scrHeight;
		float imageRatio = (float) width / height;
		// The image is scaled until one side meets the screen edge. Example: a 1920x1080 screen
		// (ratio 1.78) and a 1000x800 image (1.25) give iv_width 1080*1000/800 = 1350 and
		// iv_height 1080. That leaves (1920-1350)/2 = 285 px on each side.
		if (screenRatio > imageRatio) {
			iv_width = scrHeight * width / height;
			iv_height = scrHeight;
		} else {
			iv_height = scrWidth * height / width;
			iv_width = scrWidth;
		}
		
		// 点的坐标
		list = new ArrayList<HotDot>();
		list.addAll(myInterPic.getList_hotdot());
			for (HotDot hot : list) {
				// 比例换算x,y
				hot.setChangX(iv_width * hot.getX() / width);
				hot.setChangY(iv_height * hot.getY() / height);
				hot.set_x(iv_width * hot.getX() / width + (scrWidth - iv_width) / 2);
				hot.set_y(iv_width * hot.getY() / width + (scrHeight - iv_height) / 2);
				TextView mTView = new TextView(this);
				// The marker style depends on whether the first detail links to another picture,
				// so every dot needs at least one detail.
				if (TextUtils.isEmpty(hot.getDetails().get(0).getToInterPicId())) {
					mTView.setBackgroundResource(R.drawable.hotdot_selector);
				}else {
					mTView.setBackgroundResource(R.drawable.hotdot_link_selector);
				}
				RelativeLayout.LayoutParams params;
				int orientation = getRequestedOrientation();
				// In landscape, markers take the dot bitmap's own size and are centred on it.
				// Otherwise they are a fixed 20 dp square centred on the dot.
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					params = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.setMargins((int) (hot.get_x() - dot.getWidth() / 2),
							(int) (hot.get_y() - dot.getHeight() / 2),
							0, 0);
				}else{
					float dot_width = 20 * density;
					params = new RelativeLayout.LayoutParams((int) dot_width,(int) dot_width);
					params.setMargins((int) (hot.get_x() - dot_width / 2),
							(int) (hot.get_y() - dot_width / 2),
							0, 0);
				}

				mRl.addView(mTView, params);
				list_tv.add(mTView);
			}
			iv.setImageBitmap(bitmap);
		}
	private void clearhot(){
		if (list_tv != null && list_tv.size() > 0) {
			for (int i = 0; i < list_tv.size(); i++) {
				mRl.removeView(list_tv.get(i));
			}
			list_tv.clear();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the pixel memory of the current picture and dismisses the popup so it does not
		// outlive the window.
		bitmap.recycle();
		bitmap = null;
		pop.dismiss();
	}
	/**
	 * Receives message 1 from the orientation toggle. Any message re-enables both buttons.
	 */
	Handler enableHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            iv_changeScr.setEnabled(true);
            btn_back.setEnabled(true);
        }
    };
}
