/*
 * Shows one page's local HTML in a WebView, with a favourite toggle in the action bar, a link to
 * the shop search screen and a dialog for calling a service number. The page arrives as a
 * serializable extra, and its stored favourite state is read through CacheManager. When the toggle
 * differs from that state, the change is written to the database for a logged-in user or to SD
 * storage otherwise. Going back inside the WebView saves the current page's change, then
 * identifies the previous page from its URL. Leaving the screen sets the added and removed
 * favourites as the activity result, and onDestroy then persists the last change.
 */
package com.android.nmc.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.model.Page;
import com.android.model.PersonalCollection;
import com.android.nmc.R;
import com.android.nmc.base.BaseApp;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.view.ActionbarDetail;
import com.android.nmc.view.CallDialog;
import com.android.nmc.view.CallDialog.OnCallListener;

import java.util.ArrayList;

public class LightWebActivity extends Activity implements OnClickListener {
	WebView mWebView;
	ActionbarDetail myActionbar;
	private int save_type;
	private BtnMusicUtils btnMusic;
	int userId;
	private Page currentPage = new Page();
	private CacheManager collect;
	TextView tv_nearest_mainentance,tv_call_specialty;
	/**
	 * Favourites removed and added during this visit, returned in the result under "delCol" and
	 * "addCol".
	 */
	private ArrayList<PersonalCollection> list_delcol;
	private ArrayList<PersonalCollection> list_addcol;
	String resId;
	private String mGround;
	PackageManager pm;
	private CallDialog dialog_call;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_light_web);
		btnMusic = new BtnMusicUtils(this);
		initData();
		setUpView();
	}
	public void initData(){
		collect = CacheManager.getInstance();
		pm = PackageManager.getInstance();
		list_delcol = new ArrayList<PersonalCollection>();
		list_addcol = new ArrayList<PersonalCollection>();
		userId = collect.getShare("userId", 0);
		if (userId <= 0) {
			save_type = 1;
		} else {
			save_type = 2;
		}
		Intent intent = getIntent();
		currentPage = (Page) intent.getSerializableExtra("61");
		mGround = intent.getStringExtra("ground");
		resId = intent.getStringExtra("resId");
		dialog_call = new CallDialog(this, R.style.CallDialog);
		Window dialogWindow = dialog_call.getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int scr_height = wm.getDefaultDisplay().getHeight();
		int scr_width = wm.getDefaultDisplay().getWidth();
		// The call dialog is centred at 90% of the screen width and 25% of its height, for example
		// 972 by 480 px on a 1080 by 1920 screen.
		params.height = (int) (scr_height * 0.25);
		params.width = (int) (scr_width * 0.9);
		params.dimAmount = 0.2f;
		dialogWindow.setAttributes(params);
		dialog_call.setText(getResources().getString(R.string.service_phone_number));

		dialog_call.setOnClick(new OnCallListener() {
			@Override
			public void onCall() {
				String numString = getResources().getString(R.string.service_phone_number);
				Uri uri = Uri.parse("tel:" + numString);
				// Places the call directly when CALL_PHONE is granted. Otherwise it opens the
				// dialer with the number filled in, which needs no permission.
				Intent intent = new Intent(checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
						== android.content.pm.PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL, uri);
				startActivity(intent);
			}

			@Override
			public void onCancel() {
				dialog_call.dismiss();
			}
		});
		
	}
	public void setUpView(){
		myActionbar = (ActionbarDetail) findViewById(R.id.actionbar_light_web);
		tv_nearest_mainentance=(TextView)findViewById(R.id.tv_nearest_mainentance);
		tv_call_specialty=(TextView)findViewById(R.id.tv_call_specialty);
		tv_nearest_mainentance.setOnClickListener(this);
		tv_call_specialty.setOnClickListener(this);
		//查询页面收藏状态
		currentPage = collect.pageCollectState(currentPage, save_type);
		mWebView = (WebView) findViewById(R.id.webView_light);
		myActionbar.showFavorite(true);
		if (currentPage != null) {
			myActionbar.setTitleText(currentPage.getResource_name());
			myActionbar.setFavoriteSate(currentPage.getCollect_state());
		}
		WebSettings wSet = mWebView.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setDefaultTextEncodingName("UTF-8");
		// Maps the stored size preference to a WebView text size. An unknown value leaves the
		// WebView default.
		int textSize = collect.getShare("text_size", BaseConst.TEXT_NORMAL);
		switch (textSize) {
		case BaseConst.TEXT_SMALL:
			wSet.setTextSize(TextSize.SMALLER);
			break;
		case BaseConst.TEXT_NORMAL:
			wSet.setTextSize(TextSize.NORMAL);
			break;
		case BaseConst.TEXT_BIG:
			wSet.setTextSize(TextSize.LARGER);
			break;
		default:
			break;
		}
		wSet.setDefaultTextEncodingName("UTF-8");
		mWebView.loadUrl(getURL(currentPage.getRes_index()));
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("url" + url);
				// Deferring to the default keeps links loading inside this WebView. The URL is
				// only logged.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		//左上角返回事件
		myActionbar.setonBackClick(new OnClickListener() {
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					// The change for the page being left is saved before currentPage is replaced
					// by the previous page below.
					collectionPage();
					// goBack loads later, so the URL of the page gone back to is read from the
					// history first. With no query, the file name before the first dot is the page
					// id. With "?a=x&b=y", x becomes mGround and y is looked up as the page id.
					WebBackForwardList history = mWebView.copyBackForwardList();
					String mUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getOriginalUrl();
					mWebView.goBack();
					Log.e("webView", "mUrl" + mUrl);
					int queryStart = mUrl.indexOf("?");
					// For example, a URL ending in "123.html" gives the id "123", while
					// "...?g=tools&id=45" sets mGround to "tools" and looks up page "45".
					if (queryStart <= 0) {
						String[] resIds = mUrl.split("/");
						String res = resIds[resIds.length - 1];
						String resId = res.substring(0, res.indexOf("."));
						Page mPage = pm.findPageById(resId);
						// An id with no matching page leaves the title and currentPage unchanged.
						if (mPage != null) {
							myActionbar.setTitleText(mPage.getResource_name());
							currentPage = collect.pageCollectState(mPage, save_type);
							myActionbar.setFavoriteSate(currentPage.getCollect_state());
						}
					} else {
						String[] params = mUrl.substring(queryStart + 1).split("&");
						String name = params[0];
						String resId = params[1];
						mGround = name.split("=")[1];
						String mIndex = resId.split("=")[1];

						Page mPage = pm.findPageById(mIndex);
						if (mPage != null) {
							myActionbar.setTitleText(mPage.getResource_name());
							currentPage = collect.pageCollectState(mPage, save_type);
							myActionbar.setFavoriteSate(currentPage.getCollect_state());
						}
					}
				} else {
					// With no WebView history left, leaving records the result first. finish then
					// leads to onDestroy, which persists the last change.
					back();
					finish();
				}
			}
		});
	}
	private void openURL(Page page) {
		
		mWebView.loadUrl(getURL(page.getRes_index()));
	}
	private String getURL(String resId) {
		String url = "file://" + BaseConst.getHtmlPath(resId);
		return url;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		collectionPage();
	}
	private void collectionPage(){
		// Acts only when the toggle differs from the stored state, so an untouched page writes
		// nothing. Turning the favourite on moves the entry to the added list and saves it.
		// Turning it off moves the entry to the removed list, sets the page's id on it and deletes
		// it. A logged-in user (userId > 0) uses saveEntity and deleteEntity; others use the SD
		// variants.
		if (myActionbar.getFavoriteSate() != currentPage.getCollect_state()) {
			PersonalCollection mCollection = new PersonalCollection();
			mCollection.setGround(mGround);
			mCollection.setChild(currentPage.getResource_name());
			mCollection.setCollectId(currentPage.getResource_id());
			if (myActionbar.getFavoriteSate()) {
				list_delcol.remove(mCollection);
				list_addcol.add(mCollection);
				if (userId > 0) {
					collect.saveEntity(mCollection);
				} else {
					collect.saveEntityInSd(mCollection);
				}
			} else {
				list_addcol.remove(mCollection);
				list_delcol.add(mCollection);
				mCollection.setId(currentPage.getId());
				if (userId > 0) {
					collect.deleteEntity(mCollection);
				} else {
					collect.deleteEntityInSd(mCollection);
				}
			}
		}
	}
	private void back(){
		Intent intent = new Intent();
		// Same comparison as collectionPage, but it only updates the lists, so the result can be
		// built before onDestroy writes the change.
		if (myActionbar.getFavoriteSate() != currentPage.getCollect_state()) {
			PersonalCollection mCollection = new PersonalCollection();
			mCollection.setGround(mGround);
			mCollection.setChild(currentPage.getResource_name());
			mCollection.setCollectId(currentPage.getResource_id());
			if (myActionbar.getFavoriteSate()) {
				list_addcol.add(mCollection);
				list_delcol.remove(mCollection);
			} else {
				list_addcol.remove(mCollection);
				list_delcol.add(mCollection);
			}
		}
		intent.putParcelableArrayListExtra("delCol", list_delcol);
		intent.putParcelableArrayListExtra("addCol", list_addcol);
		// Result code 1 carries both lists back to whichever activity started this one for a
		// result.
		setResult(1, intent);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key builds the result before finishing, so the result carries the favourite
		// changes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			finish();
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		btnMusic.playMusic();
		switch (v.getId()) {
		case R.id.tv_nearest_mainentance:
			startActivity(new Intent(BaseApp.getAppContext(),
					ShopSearchActivity.class));
			break;
		case R.id.tv_call_specialty:
			dialog_call.show();
		default:
			break;
		}
	}
}
