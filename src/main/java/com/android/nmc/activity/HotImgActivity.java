/*
 * Shows one picture at a time from a shared picture list, scaled to fit the screen, with tappable
 * markers laid over it; tapping near a marker opens a popup whose rows lead either to another
 * picture in a new instance of this activity or to a web page. A gallery and left/right buttons
 * choose the picture, and every change goes through caculate, which removes the old markers,
 * decodes the picture file, fits it to the screen, stores screen positions in each HotDot and adds
 * a marker view per dot. The touch listener records the tap point that the image's click listener
 * then checks against those stored positions, so caculate must have built the dot list before the
 * first tap. A toggle switches between portrait and landscape, hiding the gallery in landscape.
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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.model.HotDot;
import com.android.model.HotdotDetail;
import com.android.model.InterPic;
import com.android.nmc.R;
import com.android.nmc.adapter.GalleryAdapter;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BaseUtils;
import com.android.nmc.utils.BtnMusicUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * 图片分享  点热点界面
 */
public class HotImgActivity extends Activity {
	
	/** 缓存管理器*/
	CacheManager mCache;
	
	/** 父窗体相对布局*/ 
	private RelativeLayout mRl;  
	
	/** 常量偏移量*/    
	private int tapTolerance;  		
	
    /** 单击位置 x轴坐标*/
	private int lastX;  
	
	/** 单击位置 y轴坐标*/
	private int lastY;				
	
	/** 对应热点信息*/
	private ArrayList<HotDot> list;	
	
	private LinearLayout mlLayout;
	
	private ImageView iv_changeScr;

	/** 图片*/
	private ImageView iv;
	
	/** popuwindow 对象*/
	private PopupWindow pop;
	
	private List<InterPic> myInterPics ;

	/** 屏幕密度*/
	private float density ;
	
	/** 资源文本框存储*/
	List<TextView> list_tv;
	
	/** 图片修改后宽度*/
	private int iv_width;
	
	/** 图片修改后高度*/
	private int iv_height;
	
	/** BitMap*/
	private Bitmap bitmap;
	
	ViewGroup group;
	
	private Bitmap dot;
	
	private GalleryAdapter adapter;
	
	private Gallery gallery;
	
	private ImageButton btn_back;
	/**
	 * Picture count used as the modulus for gallery positions; it stays 0 if the shared list was
	 * null.
	 */
	private int len = 0;
	/** 点击延迟处理任务*/
	Handler enableHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			iv_changeScr.setEnabled(true);
			btn_back.setEnabled(true);
		}	
	};
	private BtnMusicUtils btnMusic;
	
	private int imgPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hotimg);
		mRl = (RelativeLayout) findViewById(R.id.rl_hotimg);
		// Half-width of the square hit area around a dot: 20dp converted to pixels, so 40px at
		// density 2.
		tapTolerance = BaseUtils.dip2px(getApplicationContext(), 20);
		myInterPics = PackageManager.getInstance().getList_interpic_car();
		dot = BitmapFactory.decodeResource(getResources(), R.drawable.hotdot_defult);
		btnMusic = new BtnMusicUtils(this);
		mCache = CacheManager.getInstance();
		if (myInterPics != null)
			len = myInterPics.size();
		imgPosition = getIntent().getIntExtra("imgPosition", 0);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		density = metric.density;
		setupViews();
		initView();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Redraws the current picture and markers for the new screen size, mapping the gallery
		// position back to a list index with the modulus.
		caculate(myInterPics.get(gallery.getSelectedItemPosition() % len));
	}
	
	private void initView(){
		adapter = new GalleryAdapter(myInterPics, this);
		gallery = (Gallery) findViewById(R.id.gf_img);
		gallery.setFadingEdgeLength(0);//设置左右无渐变边界
		gallery.setAdapter(adapter);
		gallery.setSpacing(5);//设置左右间距
		// The start position is a multiple of len plus imgPosition, so position % len gives
		// imgPosition back; with len 3 and imgPosition 1, 1073741823 % 3 is 0 and the selection
		// 1073741824 % 3 is 1.
		gallery.setSelection(1073741823 - (1073741823%len) + imgPosition);//设置从中间开始显示
		gallery.setCallbackDuringFling(false);
	    
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Gallery positions can be far beyond the list size, so the modulus turns each one
				// into a valid list index.
				caculate(myInterPics.get(position % len));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		findViewById(R.id.iv_btn_left).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnMusic.playMusic();
				int position = gallery.getSelectedItemPosition();
				gallery.setSelection(position - 1);
				// Selecting the gallery item does not wait for the listener; caculate is called
				// directly for the new position.
				caculate(myInterPics.get((position - 1) % len));
			}
		});
		
		findViewById(R.id.iv_btn_right).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnMusic.playMusic();
				int position = gallery.getSelectedItemPosition();
				gallery.setSelection(position + 1);
				caculate(myInterPics.get((position + 1) % len));
			}
		});
		
		// Draws the first picture straight from the intent index before any gallery selection
		// callback arrives.
		caculate(myInterPics.get(imgPosition));
	}
	
	/**
	 * 	 初始化视图
	 */
	private void setupViews(){
		iv_changeScr = (ImageView) findViewById(R.id.iv_change_screen);
		
		iv_changeScr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				iv_changeScr.setEnabled(false);
				btn_back.setEnabled(false);
				enableHandler.removeMessages(1);
				// Clearing any pending message first keeps a single re-enable queued, one second
				// after the latest toggle.
				enableHandler.sendEmptyMessageDelayed(1, 1000);
				int orientation = getRequestedOrientation();
				if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
					iv_changeScr.setImageResource(R.drawable.icon_small_screen);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					gallery.setVisibility(View.VISIBLE);
				} else if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
					iv_changeScr.setImageResource(R.drawable.full);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					// Landscape shows only the picture, so the gallery is hidden; portrait shows
					// it again.
					gallery.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		mlLayout = new LinearLayout(this);
		mlLayout.setOrientation(LinearLayout.VERTICAL);
		mlLayout.setBackgroundResource(R.drawable.popup_dialog);

		pop = new PopupWindow(mlLayout,
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The transparent background together with outside touchability lets a tap outside the
		// popup dismiss it.
		pop.setOutsideTouchable(true);
		iv = (ImageView) findViewById(R.id.iv);
		iv.setOnTouchListener(new OnTouchListener() {  
			@SuppressLint("ClickableViewAccessibility")
			@Override  
		    public boolean onTouch(View v, MotionEvent event) {
				// 记录点击位置
				lastX = (int) event.getX();
				// Returning false lets the click listener run afterwards, and it reads these
				// stored coordinates.
				lastY = (int) event.getY();  
			    // 不消费事件，继续触发点击
			    return false;  
			}  
		});  
		  
		iv.setOnClickListener(new OnClickListener() {  
			@Override  
			public void onClick(View v) {
				for(final HotDot hot : list){
					// A hit is any tap within a square of tapTolerance (20dp) each way from the dot. The
					// first matching dot wins because of the return below.
					if (lastX >=hot.get_x() - tapTolerance  && lastX <= hot.get_x() + tapTolerance
							&& lastY >=hot.get_y() - tapTolerance  && lastY <= hot.get_y() + tapTolerance){
						btnMusic.playMusic();
						// The popup's single layout is reused, so rows from the previous dot are
						// removed before adding new ones.
						mlLayout.removeAllViews();
						mlLayout.setGravity(Gravity.CENTER);
						int maxlenght = 0;
						int size = hot.getDetails().size();
						for (int i = 0 ; i < size ; i++){
							TextView row = new TextView(getApplicationContext());
							row.setPadding(5, 5, 5, 5);
							row.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_right, 0);
							row.setCompoundDrawablePadding(5);
							final HotdotDetail mDetail = hot.getDetails().get(i);
							/* 动态设置弹窗宽度*/
							if (mDetail.getName().length() > maxlenght){
								// The longest detail name sets the popup width computed after the
								// loop.
								maxlenght = mDetail.getName().length();
							}
							row.setText(mDetail.getName());
							row.setTextColor(getResources().getColor(R.color.textview_color_black));
							row.setGravity(Gravity.LEFT);
							row.setLayoutParams(new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
							mlLayout.addView(
									row,
									new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT));
							// A 2px gray divider goes after every row except the last, so a single
							// row gets none.
							if (size > 1){
								if (i!= size-1){
									View view = new View(getApplicationContext());
									view.setBackgroundColor(Color.GRAY);
									view.setLayoutParams(new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT, 
											2));
									mlLayout.addView(view, new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT, 
											2));
								}
							}
							row.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// A detail with no resource id only shows a toast; with a
										// target picture id it opens that picture by index,
										// otherwise it opens the web page for the resource id.
										if (TextUtils.isEmpty(mDetail.getResId())){
											Toast.makeText(getApplicationContext(), "没有资源", Toast.LENGTH_SHORT).show();
										}else{
											if (!TextUtils.isEmpty(mDetail.getToInterPicId())){
												for(int i = 0 ; i < myInterPics.size() ; i++){
													// Looks up the target by id in the shared list; if
													// no id matches, nothing is started.
													if (myInterPics.get(i).getId().equals(mDetail.getToInterPicId())){
														Intent mIntent = new Intent(HotImgActivity.this, HotImgActivity.class);
														mIntent.putExtra("imgPosition", i);
														startActivity(mIntent);
														break;
													}
												}
											}else{
												Intent intent = new Intent(HotImgActivity.this, WebActivity.class);
												intent.putExtra("resId", mDetail.getResId());
												intent.putExtra("webType", "linked");
												startActivity(intent);
											}
										}
									}
							});
						}
						
						Log.e("hotImage", "maxlenght ; " + maxlenght);
						// Width grows with the longest name: 6 characters at density 2 gives
						// 6*15*2 + 40*2 = 260px.
						int popw = (int) (maxlenght * 15 * density + 40 * density);
						pop.setWidth(popw);
						pop.setContentView(mlLayout);
						// Measuring with a zero spec (unspecified) gives the content's natural
						// height, needed to place the popup above the dot.
						pop.getContentView().measure(0, 0);
						int pop_h = pop.getContentView().getMeasuredHeight();
						// Centers the popup horizontally on the dot and puts its bottom 6dp above
						// the dot, so for 260px width it starts 130px left of the dot.
						pop.showAtLocation(iv, Gravity.TOP | Gravity.LEFT,
								(int)(hot.get_x()- popw / 2),
								(int)(hot.get_y() - (pop_h + 6*density)));
						return;
					}
				}
			}
		});
		btn_back = (ImageButton) findViewById(R.id.btn);
		/* btn点击事件*/
		findViewById(R.id.btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnMusic.playMusic();
				int orientation = getRequestedOrientation();
				// In landscape the back button returns to portrait and redraws; in portrait it
				// closes the screen; for any other requested orientation it only plays the sound.
				if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
					gallery.setVisibility(View.VISIBLE);
					iv_changeScr.setImageResource(R.drawable.icon_small_screen);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					caculate(myInterPics.get(gallery.getSelectedItemPosition() % len));
				}else if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
					finish();
				}
			}
		});
	}
	
	/**
	 * 根据宽高计算最后图片大小
	 * @param myInterPic
	 */
	private void caculate(InterPic myInterPic){
		// Markers from the previous picture must be removed first or they would pile up in the
		// root layout.
		clearhot();
		if (list_tv == null)
			list_tv = new ArrayList<TextView>();
		bitmap = BitmapFactory.decodeFile(BaseConst.getPacturePath()
				+ myInterPic.getPic_file()).copy(Config.ARGB_8888, true);
		int scrWidth = getWindowManager().getDefaultDisplay().getWidth() ;
		int scrHeight = getWindowManager().getDefaultDisplay().getHeight();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
//		计算缩放比
		if ( (float)scrWidth / scrHeight <= (float)width / height){
			iv_height = scrWidth * height / width;
			iv_width = scrWidth;
		}else{
			iv_width = scrHeight * width / height;
			iv_height = scrHeight;
		}
		list = new ArrayList<HotDot>();
		list.addAll(myInterPic.getList_hotdot());
		for (HotDot hot : list){
			// The scaled coordinates are relative to the picture; the screen coordinates below add
			// half the unused space so the picture is centered.
			hot.setChangX(iv_width * hot.getX()/width);
			hot.setChangY(iv_height * hot.getY()/height);
			hot.set_x(iv_width * hot.getX()/width + (scrWidth - iv_width) / 2);
			// With the example above, y = 300 gives 1080*300/800 = 405 plus (1920-810)/2 = 555, so
			// the marker sits at 960.
			hot.set_y(iv_width * hot.getY()/width + (scrHeight - iv_height) / 2);
			
			TextView mTView = new TextView(this); 
			// The first detail decides the marker style: linked style when it names a target
			// picture, the plain style otherwise.
			if (TextUtils.isEmpty(hot.getDetails().get(0).getToInterPicId()))
				mTView.setBackgroundResource(R.drawable.hotdot_selector);
			else
				mTView.setBackgroundResource(R.drawable.hotdot_link_selector);
			RelativeLayout.LayoutParams params = null;
			int orientation = getRequestedOrientation();
			// Landscape markers take the dot bitmap's own size and are centered with its
			// dimensions; portrait markers are a fixed 20dp square centered on the dot.
			if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins((int)(hot.get_x()- dot.getWidth() / 2),
						(int)(hot.get_y() - dot.getHeight() / 2), 0, 0);
			}else{
				float dot_width = 20 * density;
				params = new RelativeLayout.LayoutParams(
						(int)dot_width, (int)dot_width);
				params.setMargins((int)(hot.get_x()- dot_width / 2),
						(int)(hot.get_y() - dot_width / 2), 0, 0);
			}
			list_tv.add(mTView);
			mRl.addView(mTView,params);
		}
		iv.setImageBitmap(bitmap);
	}
	
	/**
	 * 清空之前热点
	 */
	private void clearhot(){
		// Removes every marker view that caculate added to the root layout and empties the list so
		// the next call starts fresh.
		if (list_tv != null && list_tv.size() > 0){
			for (int i = 0 ; i < list_tv.size() ; i++){
				mRl.removeView(list_tv.get(i));
			}
			list_tv.clear();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the current picture's pixel memory and dismisses the popup so it is not left
		// attached to the closed window.
		bitmap.recycle();
		bitmap = null;
		pop.dismiss();
	}
}
