/*
 * Shows the pages passed in the "pagelist" intent extra as a list of resource names, and opens
 * WebActivity for whichever one is tapped. onCreate first picks a save type from the stored
 * userId. initData then unwraps the parcelables into list_page and records them through
 * CacheManager.collectState, and setUpView binds the names to the ListView. title and list_page
 * are filled in the same order, so a list position indexes both.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.manager.CacheManager;
import com.android.model.MyParcelable;
import com.android.model.Page;
import com.android.nmc.R;
import com.android.nmc.adapter.ListViewAdapter;
import com.android.nmc.utils.BtnMusicUtils;

import java.util.ArrayList;

/**
 * 
 * 类说明:问题解决方案  
 *
 */
public class SolveProblemActivity extends Activity {

	private String[] title;
	private BtnMusicUtils btnMusic;
	private CacheManager cm;
	int userId;
	int save_type;
	private ArrayList<Page> list_page;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem_solve);
		btnMusic = new BtnMusicUtils(this);
		cm = CacheManager.getInstance();
		// A stored userId of 0 or below gives save type 1, and that includes the default 0 when
		// nothing is saved; any positive id gives save type 2.
		userId = cm.getShare("userId", 0);
		if (userId <= 0) {
			save_type = 1; // 游客
		} else {
			save_type = 2; // 用户
		}
		initData();
		setUpView();
	}

	public void initData() {
		// 获取出错信息
		Intent intent = getIntent();
		list_page = new ArrayList<Page>();
		ArrayList<MyParcelable> mlist = intent
				.getParcelableArrayListExtra("pagelist");
		// With no extra or an empty list, title stays null and collectState is never called, so
		// setUpView leaves the ListView without an adapter.
		if (mlist != null && mlist.size() > 0) {
			for (int i = 0; i < mlist.size(); i++) {
				MyParcelable mp = mlist.get(i);
				list_page.add(mp.getPage());
			}
			cm.collectState(list_page, save_type);

			String[] names = new String[list_page.size()];
			for (int i = 0; i < list_page.size(); i++) {
				names[i] = list_page.get(i).getResource_name();
			} 
			title = names; 
		}
	}

	public void setUpView() {
		ListView lv_problem = (ListView) findViewById(R.id.lv_problem);
		if (title != null && title.length > 0) {
			ListViewAdapter adapter = new ListViewAdapter(title);
			lv_problem.setAdapter(adapter);
		}
		lv_problem.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {				 
				btnMusic.playMusic();
				// 获取点击的节点实体类
				list_page.get(position);
			
				Intent intent = new Intent(SolveProblemActivity.this,WebActivity.class);
				//传入节点资源id
				intent.putExtra("resId", list_page.get(position).getResource_id());
				startActivity(intent);
			}
		});
	}

}
