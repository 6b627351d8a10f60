/*
 * Shows manual pages stored as local HTML files in a WebView, along with a side catalogue, an
 * optional hot-spot image, an optional video and a favorite toggle. init reads the starting Page
 * from the intent, loads it and installs a WebViewClient. That client turns in-page links carrying
 * "ground" and "index" query parameters into page switches and pushes each switch onto
 * list_webUrl. The action-bar back button pops that stack to return to earlier pages. For each
 * page, openURL rebuilds the surrounding views, and collectionPage writes any favorite change
 * before currentPage is replaced. back() hands the added and removed collections to the caller as
 * the activity result.
 */
package com.android.nmc.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.manager.CacheManager;
import com.android.manager.InteractionManager;
import com.android.manager.PackageManager;
import com.android.model.CarVideo;
import com.android.model.Catalogue;
import com.android.model.InterPic;
import com.android.model.Page;
import com.android.model.PersonalCollection;
import com.android.model.VideoDown;
import com.android.nmc.R;
import com.android.nmc.adapter.ListViewAdapter;
import com.android.nmc.base.BaseApp;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.utils.LogUtil;
import com.android.nmc.view.ActionbarDetail;
import com.android.nmc.view.CallDialog;
import com.android.nmc.view.CallDialog.OnCallListener;
import com.android.nmc.view.MyDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for reading one manual page and the pages reached from it. currentPage, mGround and
 * list_webUrl hold the navigation state that link, catalogue and back handling share.
 */
@SuppressLint({ "ClickableViewAccessibility", "SetJavaScriptEnabled",
		"NewApi" })
public class WebActivity extends Activity implements OnClickListener {
	@ViewInject(R.id.webView)
	WebView mWeb;
	@ViewInject(R.id.weblist)
	ListView mlist;
	@ViewInject(R.id.web_btn_dir)
	Button btn_dir;
	private MyDialog dialog;
	@ViewInject(R.id.mydir)
	private RelativeLayout rl_dir;

	private Page currentPage;// 当前网页信息
	private ListViewAdapter listViewAdapter;
	private String webType;// 直达活着链接表示：light
	private List<InterPic> list_InterPic;
	@ViewInject(R.id.web_rl_hotimg)
	private RelativeLayout rl_hotimg;
	private ImageView hot_image;
	@ViewInject(R.id.web_btn_call)
	private Button btn_call;
	@ViewInject(R.id.web_nearest_mainentance)
	private Button btn_mainentance;
	private CallDialog dialog_call;
	@ViewInject(R.id.myactionbar)
	ActionbarDetail myActionbar;
	// Catalogue entries of the current page; a ListView position in onItemClick indexes this list,
	// matching the adapter array built in openURL.
	private ArrayList<Catalogue> myDirList;

	private View video_shadow;
	private CacheManager cm;
	private Button btn_main;
	// Collections removed during this visit; each toggle removes an equal entry from the opposite
	// list first, with equality as List.remove defines it through equals.
	private ArrayList<PersonalCollection> list_delcol;
	private ArrayList<PersonalCollection> list_addcol;
	@ViewInject(R.id.web_rl_video)
	private RelativeLayout rl_video;

	private CheckBox videoFlod;// 是否折叠
	@ViewInject(R.id.web_videoview)
	private VideoView videoView;
	@ViewInject(R.id.web_video_iv_player)
	private ImageView videoPlay;
	// Section name that travels in each history entry's ground parameter and is stored with
	// collections.
	private String mGround;
	// Picks the database that collection queries use; set in onCreate from userId.
	private int save_type;
	int userId;
	// Current video download; the fold listener checks whether it is LOADING, and it is cancelled
	// before a new download starts and in onDestroy.
	private HttpHandler<File> handler;
	private PackageManager pm;
	@ViewInject(R.id.web_video_progressBar)
	private ProgressBar mProgressBar;
	@ViewInject(R.id.web_vedeo_txt)
	private TextView tv_loading;

	private List<CarVideo> list_video;
	private CarVideo mVideo;
	// Set in init and used to turn the 200 dp video height into pixels, so density 2.0 gives 400
	// px.
	private float density;
	private String videoPath;

	// History stack of entries in the form file URL plus "?ground=X&index=Y"; back pops the last
	// entry and reopens the new last, and with one entry left back closes the activity.
	private ArrayList<String> list_webUrl;
	private static final String CARMODEL = "carModel";
	private static final String CARYEAR = "carYear";
	private MediaController mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		// Injection has to come before init and listener, since both use the annotated view
		// fields, which would otherwise be null.
		ViewUtils.inject(this);
		pm = PackageManager.getInstance();
		cm = new CacheManager();

		list_video = pm.getList_video();
		dialog = new MyDialog(WebActivity.this);
		list_webUrl = new ArrayList<String>();
		// When the package manager holds no videos, they are read from the cache and each one gets
		// its catalogues attached by its rId.
		if (list_video == null || list_video.size() < 1) {
			list_video = cm.queryList(CarVideo.class);
			for (int i = 0; i < list_video.size(); i++) {
				CarVideo mCarVideo = list_video.get(i);
				ArrayList<Catalogue> catalogues = (ArrayList<Catalogue>) cm
						.queryByCata(mCarVideo.getrId());
				mCarVideo.setRefResList(catalogues);
				list_video.set(i, mCarVideo);
			}
		}
		list_InterPic = pm.getList_interpic_html();

		list_delcol = new ArrayList<PersonalCollection>();
		list_addcol = new ArrayList<PersonalCollection>();
		// A userId of 0 or less, including the default when none is stored, keeps collections on
		// SD storage; a positive id uses the cache database.
		userId = cm.getShare("userId", 0);
		if (userId <= 0) {
			save_type = CacheManager.DB_IN_SD;
		} else {
			save_type = CacheManager.DB_IN_CACHE;
		}
		init();
		listener();
	}

	// Builds a centered dialog showing the service number. openURL calls this again on every
	// emergency page, replacing the previous dialog instance.
	private void setDialog_call() {
		dialog_call = new CallDialog(WebActivity.this, R.style.CallDialog);
		Window dialogWindow = dialog_call.getWindow();
		dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		dialog_call.setText(getResources()
				.getString(R.string.service_phone_number));
		dialog_call.setOnClick(new OnCallListener() {

			@Override
			public void onCancel() {
				dialog_call.dismiss();
			}

			@Override
			public void onCall() {
				String numString = getResources().getString(
						R.string.service_phone_number);
				Uri uri = Uri.parse("tel:" + numString);
				// ACTION_CALL dials at once and needs the CALL_PHONE permission; without it the
				// dialer opens with the number.
				Intent intent = new Intent(checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
						== android.content.pm.PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL, uri);
				startActivity(intent);
			}
		});
	}

	// Reads the page, ground, webType and resId extras, sets up the views and video controls, and
	// loads the first page; the link-handling WebViewClient is installed only when a page is
	// known.
	private void init() {
		Intent intent = getIntent();
		currentPage = (Page) intent.getSerializableExtra("page");

		btn_main = (Button) findViewById(R.id.web_btn_main);
		btn_main.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns to MainActivity without going through back(), so no collection result is
				// set on this path.
				startActivity(new Intent(WebActivity.this, MainActivity.class));
				finish();
			}
		});
		mGround = intent.getStringExtra("ground");
		webType = intent.getStringExtra("webType");
		String resId = intent.getStringExtra("resId");

		myActionbar.showFavorite(true);
		videoFlod = (CheckBox) findViewById(R.id.web_cb_video_flod);
		videoFlod
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Folding collapses the video to zero height, hides its overlays and
						// pauses playback.
						if (isChecked) {
							RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, 0);
							videoView.setLayoutParams(param);
							tv_loading.setVisibility(View.GONE);
							videoPlay.setVisibility(View.GONE);
							videoView.setMediaController(null);
							videoView.pause();
						} else {
							// Unfolding restores the 200 dp height and shows the loading text
							// while a download is still running, otherwise the play icon.
							RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									(int) (200 * density));
							videoView.setLayoutParams(param);
							if (handler != null
									&& handler.getState() == HttpHandler.State.LOADING) {
								tv_loading.setVisibility(View.VISIBLE);
							} else {
								videoPlay.setVisibility(View.VISIBLE);
							}
							videoView.setVisibility(View.VISIBLE);
							videoView.setMediaController(null);

						}
					}
				});
		video_shadow = findViewById(R.id.web_video_shadow);
		hot_image = (ImageView) findViewById(R.id.web_hot_image);

		// Only the "light" type wires the call and maintenance buttons to onClick; openURL later
		// decides whether they are visible.
		if ("light".equals(webType)) {
			setDialog_call();
			btn_call.setVisibility(View.VISIBLE);
			btn_mainentance.setVisibility(View.VISIBLE);
			btn_call.setOnClickListener(this);
			btn_mainentance.setOnClickListener(this);
		}
		if (currentPage != null) {
			myDirList = currentPage.getCatalogues();
			myActionbar.setTitleText(currentPage.getResource_name());
			// For the "quick" ground the collect state carried in the passed Page is trusted,
			// while other grounds refresh it from the database.
			if ("quick".equals(mGround)) {
				myActionbar.setFavoriteSate(currentPage.getCollect_state());
			} else {
				currentPage = cm.pageCollectState(currentPage, save_type);
				myActionbar.setFavoriteSate(currentPage.getCollect_state());
			}
		}
		// A resId replaces the page read from the "page" extra, because setContest reassigns
		// currentPage.
		if (resId != null) {
			setContest(resId);
		}
		// 设置WebView属性，能够执行Javascript脚本
		WebSettings wSet = mWeb.getSettings();
		wSet.setJavaScriptEnabled(true);
		mWeb.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// TEXT_BIG uses a 125% zoom instead of a TextSize constant, and any unlisted value leaves
		// the WebView default.
		int textSize = cm.getShare("text_size", BaseConst.TEXT_NORMAL);
		switch (textSize) {
		case BaseConst.TEXT_SMALL:
			wSet.setTextSize(WebSettings.TextSize.SMALLER);
			break;
		case BaseConst.TEXT_NORMAL:
			wSet.setTextSize(WebSettings.TextSize.NORMAL);
			break;
		case BaseConst.TEXT_BIG:
			wSet.setTextZoom(125);
			break;
		}
		wSet.setDefaultTextEncodingName("UTF-8");
		mController = new MediaController(this);

		// density is read here, before any fold toggle can use it.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		density = metric.density;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		mController.setLayoutParams(params);
		videoView.setMediaController(mController);
		videoView.requestFocus();
		// When playback ends the play icon returns and the controller is detached so it does not
		// stay over the video.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoPlay.setVisibility(View.VISIBLE);
				videoView.setMediaController(null);
			}
		});
		// openURL only sets up the surrounding views; the page itself loads through the loadUrl
		// below.
		openURL(currentPage);
		if (currentPage != null) {
			// The first history entry uses the same query format as in-page links, so the back
			// handler can parse every entry the same way.
			list_webUrl.add(getURL(currentPage.getRes_index()) + "?"
					+ "ground=" + mGround + "&" + "index="
					+ currentPage.getRes_index());
			mWeb.loadUrl(getURL(currentPage.getRes_index()));
			Log.e("currentPageURL", "url: "
					+ getURL(currentPage.getRes_index()));
			mWeb.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// Saves the favorite state of the page being left before currentPage can
					// change; this also runs for links that carry no query.
					collectionPage();
					Log.e("webView", "OverrideUrl" + url);
					// A link with no "?" (or one at position 0) is left to the WebView, and
					// currentPage stays unchanged.
					int queryStart = url.indexOf("?");
					if (queryStart <= 0) {
						return super.shouldOverrideUrlLoading(view, url);
					}

					// Any fragment is dropped before splitting. For example,
					// "b.html?ground=emergency&index=12#top" gives the query
					// "ground=emergency&index=12", so mGround becomes "emergency" and the index
					// becomes "12". ground must come first and index second.
					int fragmentStart = url.indexOf("#");
					String query;
					if (fragmentStart > 0) {
						query = url.substring(queryStart + 1, fragmentStart);
					} else {
						query = url.substring(queryStart + 1);
					}
					String[] pairs = query.split("&");
					String groundPair = pairs[0];
					String indexPair = pairs[1];
					mGround = groundPair.split("=")[1];
					String mIndex = indexPair.split("=")[1];

					// If no page has that index, the link still loads, but the history and the
					// surrounding views stay as they were.
					Page mPage = pm.findPageById(mIndex);
					if (mPage != null) {
						list_webUrl
								.add(getURL(mPage.getRes_index())
										+ "?"
										+ "ground="
										+ mGround
										+ "&"
										+ "index="
										+ mPage.getRes_index());
						currentPage = cm.pageCollectState(mPage,
								save_type);
						openURL(currentPage);
					}
					// Returning the default result lets the WebView load the URL itself, so no
					// explicit loadUrl is needed here.
					return super.shouldOverrideUrlLoading(view, url);
				}

			});
		}

	}

	// Builds a file URL for the page's HTML; the result carries no query, unlike the history
	// entries.
	private String getURL(String indexId) {
		String url = "file://" + BaseConst.getHtmlPath(indexId);
		return url;
	}

	// 页面中跳转
	private void openURL(Page page) {
		// Refreshes everything around the WebView for a page: call buttons, catalogue list, hot
		// image, video panel, title and favorite state. It does nothing when the page is null.
		if (page != null) {
			// The call and maintenance buttons appear only on emergency pages in light mode; on
			// every other page they are hidden.
			if ("light".equals(webType) && "emergency".equals(mGround)) {
				setDialog_call();
				btn_call.setVisibility(View.VISIBLE);
				btn_mainentance.setVisibility(View.VISIBLE);
			} else {
				btn_call.setVisibility(View.GONE);
				btn_mainentance.setVisibility(View.GONE);
			}
			myDirList = page.getCatalogues();
			if (myDirList != null && myDirList.size() >= 1) {
				btn_dir.setVisibility(View.VISIBLE);
				String[] adapterData = new String[myDirList.size()];
				for (int i = 0; i < myDirList.size(); i++) {
					adapterData[i] = myDirList.get(i).getName();
				}
				// The adapter is created once and refilled on later pages, so the ListView keeps
				// the same adapter.
				if (listViewAdapter == null) {
					listViewAdapter = new ListViewAdapter(adapterData);
					mlist.setAdapter(listViewAdapter);
				} else {
					listViewAdapter.updatalist(adapterData, null);
					listViewAdapter.notifyDataSetChanged();
				}
			} else {
				btn_dir.setVisibility(View.GONE);
			}
			boolean hotImg_flag = false;
			String hotImg = page.getInter_pic_id();
			// Uses the first InterPic whose id matches. Its position in list_InterPic is passed to
			// InerHotImgActivity, so that list order must match what the other activity reads.
			// hotImg_flag hides the panel when there is no id or no match.
			if (!TextUtils.isEmpty(hotImg)) {
				for (int i = 0; i < list_InterPic.size(); i++) {
					if (hotImg.equals(list_InterPic.get(i).getId())) {
						final InterPic mPic = list_InterPic.get(i);
						rl_hotimg.setVisibility(View.VISIBLE);
						Bitmap mBitmap = BitmapFactory.decodeFile(BaseConst
								.getPacturePath() + mPic.getPic_file());
						hot_image.setImageBitmap(mBitmap);
						final int mPosition = i;
						hotImg_flag = true;
						hot_image.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(WebActivity.this,
										InerHotImgActivity.class);
								intent.putExtra("interPic", mPosition);
								startActivity(intent);
							}
						});
						break;
					}
				}
			}
			if (!hotImg_flag) {
				rl_hotimg.setVisibility(View.GONE);
			}

			// A page with a video unfolds the panel, and pause then resume resets the view. The
			// page's CarVideo is looked up by rId and stays null when none matches.
			final String videoId = page.getVideo_id();
			if (!TextUtils.isEmpty(videoId)) {
				video_shadow.setVisibility(View.VISIBLE);
				rl_video.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.VISIBLE);
				videoFlod.setChecked(false);
				videoView.pause();
				videoView.resume();
				videoPlay.setVisibility(View.VISIBLE);
				this.mVideo = null;
				for (int i = 0; i < list_video.size(); i++) {
					if (videoId.equals(list_video.get(i).getrId())) {
						this.mVideo = list_video.get(i);
						break;
					}
				}

				videoPlay.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// canPause is true once a video is loaded, so playback just resumes.
						// Otherwise a known CarVideo is played or downloaded, and an unknown one
						// is fetched from the server list by id.
						if (videoView.canPause()) {
							videoView.setMediaController(mController);
							videoPlay.setVisibility(View.GONE);
							videoView.start();
						} else if (mVideo != null) {
							videoPlay(mVideo);
						} else {
							requestVideo(videoId);
						}
					}
				});
			} else {
				// Pages without a video pause any playback and hide the panel and controller.
				videoView.pause();
				video_shadow.setVisibility(View.GONE);
				rl_video.setVisibility(View.GONE);
				mController.hide();
			}

			myActionbar.setTitleText(page.getResource_name());
			myActionbar.setFavoriteSate(page.getCollect_state());
		}
	}

	// Wires the catalogue overlay, the action-bar back button and the catalogue list.
	private void listener() {
		rl_dir.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the overlay closes it; returning false lets the touch carry on to
				// the views below.
				rl_dir.setVisibility(View.GONE);
				btn_dir.setBackgroundResource(R.drawable.button_dir_dismiss);
				return false;
			}
		});
		btn_dir.setOnClickListener(new OnClickListener() { // 目录跳转
			@Override
			public void onClick(View v) {
				if (rl_dir.getVisibility() == View.VISIBLE) {
					btn_dir.setBackgroundResource(R.drawable.button_dir_dismiss);
					rl_dir.setVisibility(View.GONE);
				} else {
					btn_dir.setBackgroundResource(R.drawable.btn_dir_expand);
					rl_dir.setVisibility(View.VISIBLE);
				}
			}
		});
		myActionbar.setonBackClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With history [A, B, C], back removes C and reopens B by parsing B's query the
				// same way the link handler does. The URL is loaded explicitly because no link
				// click drives this.
				if (list_webUrl.size() > 1) {
					list_webUrl.remove(list_webUrl.size() - 1);
					collectionPage();
					String mUrl = list_webUrl.get(list_webUrl.size() - 1);
					Log.e("webView", "onBackmUrl" + mUrl);
					int queryStart = mUrl.indexOf("?");
					if (queryStart > 0) {
						int fragmentStart = mUrl.indexOf("#");
						String query;
						if (fragmentStart > 0) {
							query = mUrl.substring(queryStart + 1, fragmentStart);
						} else {
							query = mUrl.substring(queryStart + 1);
						}
						String[] pairs = query.split("&");
						String groundPair = pairs[0];
						String indexPair = pairs[1];
						mGround = groundPair.split("=")[1];
						String mIndex = indexPair.split("=")[1];

						Page mPage = pm.findPageById(mIndex);
						if (mPage != null) {
							myActionbar.setTitleText(mPage
									.getResource_name());
							currentPage = cm.pageCollectState(mPage,
									save_type);
							myActionbar
									.setFavoriteSate(currentPage
											.getCollect_state());
							openURL(currentPage);
							mWeb.loadUrl(getURL(currentPage.getRes_index()));
						}
					}
				} else {
					// With one entry or none, the collection result is set and the activity
					// closes.
					back();
					finish();
				}
			}
		});
		mlist.setOnItemClickListener(new OnItemClickListener() { // 侧边目录页面
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The favorite state is saved before switching. If no page matches the
						// entry, currentPage stays the same and the loadUrl below reloads it.
						collectionPage();
						Page mPage = pm.findPageById(myDirList.get(position)
								.getRes_id());
						if (mPage != null) {
							currentPage = cm.pageCollectState(mPage,
									save_type);
							list_webUrl.add(getURL(currentPage.getRes_index())
									+ "?" + "ground=" + mGround + "&"
									+ "index=" + currentPage.getRes_index());
							openURL(currentPage);
						}
						mWeb.loadUrl(getURL(currentPage.getRes_index()));
						rl_dir.setVisibility(View.GONE);
						btn_dir.setBackgroundResource(R.drawable.button_dir_dismiss);
					}
				});
	}

	// Sets currentPage from resId. A "linked" page hides the favorite and main buttons and clears
	// the catalogue. Any other page refreshes its collect state, takes mGround from the package
	// manager when none was passed, and uses the page's own catalogue.
	private void setContest(String resId) {
		currentPage = pm.findPageById(resId);
		if (currentPage != null) {
			if ("linked".equals(webType)) {
				myActionbar.showFavorite(false);
				btn_main.setVisibility(View.GONE);
				if (myDirList != null) {
					myDirList.clear();
				}
				myActionbar.setTitleText(currentPage.getResource_name());
			} else {
				if (myDirList != null) {
					myDirList.clear();
				} else {
					myDirList = new ArrayList<Catalogue>();
				}
				currentPage = cm.pageCollectState(currentPage, save_type);
				if (TextUtils.isEmpty(mGround)) {
					mGround = pm.getParent();
				}
				myDirList = currentPage.getCatalogues();
				myActionbar.setTitleText(currentPage.getResource_name());
				myActionbar.setFavoriteSate(currentPage.getCollect_state());
			}
		}
	}

	// Writes any pending favorite change and stops a running download when the activity goes away.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentPage != null) {
			collectionPage();
		}
		if (handler != null) {
			handler.cancel();
		}
	}

	// Remote videos are cached as name plus rId plus ".mp4". A download record with the file
	// present plays from disk. A record whose file is gone is deleted and downloaded again, and no
	// record means a download. Other URLs are played from the local video folder.
	private void videoPlay(CarVideo carVideo) {
		videoPlay.setVisibility(View.GONE);
		videoView.setMediaController(mController);
		String videoUrl = carVideo.getVideoUrl();
		if (videoUrl.startsWith("http")) {
			videoPath = BaseConst.VIDEO_CACHEPATH + carVideo.getVideoName()
					+ carVideo.getrId() + ".mp4";
			VideoDown mDown = CacheManager.getInstance().querydownVideo(
					carVideo.getrId());
			if (mDown != null) {
				File file = new File(videoPath);
				if (!file.exists()) {
					InteractionManager im = InteractionManager.getInstance();
					im.checkNetworkState(getApplicationContext());
					CacheManager.getInstance().deleteEntity(mDown);
					downVideo(carVideo);
				} else {
					videoView.setVideoURI(Uri.parse(videoPath));
					videoView.start();
				}
			} else {
				downVideo(carVideo);
			}

		} else {
			videoPath = BaseConst.getVideo() + videoUrl;
			videoView.setVideoURI(Uri.parse(videoPath));
			videoView.start();
		}
	}

	// The target path uses the same formula as videoPlay, so a finished download is found there
	// next time.
	private void downVideo(CarVideo mVideo) {
		final String downPath = BaseConst.VIDEO_CACHEPATH + mVideo.getVideoName()
				+ mVideo.getrId() + ".mp4";
		HttpUtils http = new HttpUtils();
		// The true flag lets xUtils resume a partly written target file. A download started from
		// an earlier page is stopped first.
		if (handler != null) {
			handler.cancel();
		}
		handler = http.download(mVideo.getVideoUrl(), downPath, true,
				new RequestCallBack<File>() {

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						super.onLoading(total, current, isUploading);
						// Progress uses the bytes. For example, 5 MB of 20 MB shows "25.00%". An
						// unknown total shows no figure.
						DecimalFormat df = new DecimalFormat("##0.00");
						loadingVideo(total > 0 ? df.format((double) current / total
								* 100) + "%" : "");
						videoPlay.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(ResponseInfo<File> arg0) {
						dissmissLoadingVideo();
						VideoDown mDown = new VideoDown();
						mDown.setrId(mVideo.getrId());
						mDown.setName(mVideo.getVideoName());
						mDown.setDownSuccess(true);
						CacheManager.getInstance().saveEntity(mDown);
						videoView.setMediaController(mController);
						videoView.setVideoURI(Uri.parse(downPath));
						videoView.start();
						videoPlay.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// On failure the loading text turns into a red error message and stays
						// visible.
						dissmissLoadingVideo();
						tv_loading.setText("加载视频失败！");
						tv_loading.setVisibility(View.VISIBLE);
						tv_loading.setTextColor(Color.RED);
					}
				});
	}

	// While the video is folded, the text and play icon stay hidden, but the progress bar and text
	// are still updated.
	private void loadingVideo(String progerss) {
		mProgressBar.setVisibility(View.VISIBLE);
		if (videoFlod.isChecked()) {
			tv_loading.setVisibility(View.GONE);
			videoPlay.setVisibility(View.GONE);
		} else {
			tv_loading.setVisibility(View.VISIBLE);
		}
		tv_loading.setText("正在加载视频 " + progerss);
	}

	private void dissmissLoadingVideo() {
		mProgressBar.setVisibility(View.INVISIBLE);
		tv_loading.setVisibility(View.GONE);
	}

	// Builds the request body by splitting the current package on "_"; for example, "M_2015" sends
	// carModel "M" and carYear "2015". On response code "000000" it downloads every listed video
	// whose id matches.
	private void requestVideo(final String videoId) {
		dialog.showLoadingdlg("加载视频数据");
		JSONObject json = new JSONObject();
		String currentPkg = cm.getShare(
				"current_package", null);
		String[] carmodel = currentPkg.split("_");
		try {
			json.put(CARMODEL, carmodel[0]);
			json.put(CARYEAR, carmodel[1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		InteractionManager.getInstance().request(
				"http://203.0.113.5:8201/cms-web/api/car/video/list", json,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						dialog.dismissLoadingdlg();
						String json = response.result;
						String respCode = JsonUtil.getRespCode(json);
						if (respCode.equals("000000")) {
							List<CarVideo> list = JsonUtil.getJsonList(json,
									"carVideoList", CarVideo.class);
							for (int i = 0; i < list.size(); i++) {
								CarVideo mCarVideo = list.get(i);
								// Each numeric id is turned into its string form as rId, so id 42
								// matches the videoId "42".
								mCarVideo.setrId(mCarVideo.getId() + "");
								list.set(i, mCarVideo);
								if (videoId.equals(mCarVideo.getrId())) {
									// 加载视频
									downVideo(mCarVideo);
								}
							}
						} else {
							String memo = JsonUtil.getMemo(json);
							LogUtil.Log(getString(
									R.string.log_failure_videolist, respCode
											+ " memo:" + memo));
						}
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						dialog.dismissLoadingdlg();
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.loading_fail),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	// 通过目录或者侧边栏的目录窗退出网页时保存收藏状态
	private void collectionPage() {
		if (myActionbar.getFavoriteSate() != currentPage.getCollect_state()) {
			Object cUrl = mWeb.getTag();
			Log.e("mWeb", "title: " + cUrl);
			PersonalCollection mCollection = new PersonalCollection();
			mCollection.setGround(mGround);
			mCollection.setChild(currentPage.getResource_name());
			mCollection.setCollectId(currentPage.getResource_id());
			if (myActionbar.getFavoriteSate()) {
				// 添加收藏夹
				list_delcol.remove(mCollection);
				list_addcol.add(mCollection);
				PersonalCollection mcol = cm.queryByresId(
						mCollection.getCollectId(), save_type);
				if (mcol == null) {
					if (userId > 0) {
						cm.saveEntity(mCollection);
					} else {
						cm.saveEntityInSd(mCollection);
					}
				}
			} else {
				list_addcol.remove(mCollection);
				list_delcol.add(mCollection);
				mCollection.setId(currentPage.getId());
				if (userId > 0) {
					cm.deleteEntity(mCollection);
				} else {
					cm.deleteEntityInSd(mCollection);
				}
			}
		}
	}

	// 物理键退出键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (rl_dir.getVisibility() == View.VISIBLE) {
				btn_dir.setBackgroundResource(R.drawable.button_dir_dismiss);
				rl_dir.setVisibility(View.GONE);
			} else {
				back();
				finish();
			}
		}
		return false;
	}

	// 退出当前页面时通过回传通知收藏信息
	private void back() {
		Intent intent = new Intent();
		if (currentPage != null) {
			if (myActionbar.getFavoriteSate() != currentPage.getCollect_state()) {
				PersonalCollection mCollection = new PersonalCollection();
				mCollection.setGround(mGround);
				mCollection.setChild(currentPage.getResource_name());
				mCollection.setCollectId(currentPage.getResource_id());
				if (myActionbar.getFavoriteSate()) {
					// 添加收藏夹
					list_addcol.add(mCollection);
					list_delcol.remove(mCollection);
				} else {
					list_addcol.remove(mCollection);
					list_delcol.add(mCollection);
				}
			}
			intent.putParcelableArrayListExtra("delCol", list_delcol);
			intent.putParcelableArrayListExtra("addCol", list_addcol);
			setResult(1, intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.web_btn_call:
			dialog_call.show();
			break;
		case R.id.web_nearest_mainentance:
			startActivity(new Intent(BaseApp.getAppContext(),
					ShopSearchActivity.class));
			break;
		}

	}

}
