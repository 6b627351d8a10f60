/*
 * Lists four emergency options from a string array and opens a matching screen for each tapped
 * row. initData must run before setUpView, because the adapter reads the titles and the click
 * handler reads the emergency categories taken from the package manager. Row 0 looks for the first
 * category with an empty id and row 1 for the first with a non-empty id. Row 2 opens shop search,
 * and row 3 shows a call dialog whose call action uses the service number resource.
 */
package com.android.nmc.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.model.Category;
import com.android.model.MyParcelable;
import com.android.model.Page;
import com.android.nmc.R;
import com.android.nmc.adapter.ListViewAdapter;
import com.android.nmc.base.BaseApp;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.view.ActionbarDir;
import com.android.nmc.view.CallDialog;

import java.util.ArrayList;

/**
 * 紧急服务Activity
 */
public class EmergencyServiceActivity extends Activity {

	CacheManager mCache;
	private CallDialog dialog_call;
	private BtnMusicUtils btnMusic;
	private String[] title;
	private ArrayList<Category> list_emergency;// 紧急服务

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emergency);

		mCache = CacheManager.getInstance();
		btnMusic = new BtnMusicUtils(this);

		initData();
		setUpView();

	}

	/**
	 * Takes the emergency categories from the package manager singleton and the row titles. The
	 * titles' order must match the switch cases below, because a row's position picks its action.
	 */
	public void initData() {
		list_emergency = PackageManager.getInstance().getList_Emergency();
		title = getResources().getStringArray(R.array.emergencyTitle);
	}

	public void setUpView() {
		ActionbarDir actionbar = (ActionbarDir) findViewById(R.id.actionbar);
		actionbar.getSearchbar().setRange("emergency-service");
		ListView lv_emergency = (ListView) findViewById(R.id.lv_emergency);
		ListViewAdapter emergencyAdapter = new ListViewAdapter(title);
		lv_emergency.setAdapter(emergencyAdapter);
		lv_emergency.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				btnMusic.playMusic();
				switch (position) {

				case 0:// 灯光信号
					// The inner break leaves only the loop, so at most the first category with an
					// empty id is opened, with its first page. If no category matches, the tap
					// does nothing beyond the click sound.
					for (int i = 0; i < list_emergency.size(); i++) {
						Category mCategory = list_emergency.get(i);
						if (TextUtils.isEmpty(mCategory.getId())) {
							Intent intent = new Intent(BaseApp.getAppContext(),
									WebActivity.class);
							intent.putExtra("page", mCategory.getPage().get(0));
							intent.putExtra("webType", "light");
							intent.putExtra("ground", "emergency");
							startActivity(intent);
							break;
						}
					}
					break;

				case 1:// 常见问题
					for (int i = 0; i < list_emergency.size(); i++) {
						Category mCategory = list_emergency.get(i);

						if (!TextUtils.isEmpty(mCategory.getId())) {
							Intent intent = new Intent(
									EmergencyServiceActivity.this,
									SolveProblemActivity.class);
							// Each page is wrapped in a MyParcelable so the whole list can travel
							// as a parcelable array extra under "pagelist".
							ArrayList<Page> mpList = mCategory.getPage();
							ArrayList<MyParcelable> mp = new ArrayList<MyParcelable>();

							for (Page page : mpList) {
								MyParcelable parcelable = new MyParcelable(page);
								mp.add(parcelable);
							}

							intent.putParcelableArrayListExtra("pagelist", mp);

							startActivity(intent);
							break;
						}
					}
					break;

				case 2:// 查询服务站点
					startActivity(new Intent(BaseApp.getAppContext(),
							ShopSearchActivity.class));

					break;

				case 3:// 救援电话
					// dialog_call is built further down in setUpView, after this listener is set,
					// so it exists by the time any row can be tapped.
					dialog_call.show();
					break;

				default:
					break;
				}
			}
		});

		// The dialog is centred in its window and shows the service number. Cancel just dismisses
		// it, while call reads the same number resource again to build the tel: URI.
		dialog_call = new CallDialog(this, R.style.CallDialog);
		Window dialogWindow = dialog_call.getWindow();
		dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		dialog_call.setText(getResources().getString(
				R.string.service_phone_number));
		dialog_call.setOnClick(new CallDialog.OnCallListener() {

			@Override
			public void onCancel() {
				dialog_call.dismiss();
			}

			@Override
			public void onCall() {

				String numString = getResources().getString(
						R.string.service_phone_number);
				// ACTION_CALL dials at once instead of opening the dialer, and needs the
				// CALL_PHONE permission; without it the dialer opens with the number.
				Uri uri = Uri.parse("tel:" + numString);
				Intent intent = new Intent(checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
						== android.content.pm.PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL, uri);
				startActivity(intent);

			}
		});
	}
}
