/*
 * Builds the user manual's table of contents as an expandable list and opens a tapped page in
 * WebActivity. setupViews flattens PackageManager's category tree into adapter nodes and fills
 * mlist in the same order. The child-click listener uses that shared order to find the tapped
 * group's pages, which pass through CacheManager.collectState with save_type before being sent
 * along.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.model.Category;
import com.android.model.MyParcelable;
import com.android.model.Page;
import com.android.nmc.R;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.view.ActionbarDir;
import com.android.view.expand.ManualAdapter;

import java.util.ArrayList;
import java.util.List;

//用户手册主页面
 public class UserManualActivity extends Activity {

	private ManualAdapter adapter;
	private ArrayList<Category> list;
	ArrayList<Category> mlist;

	CacheManager mCache;
	int userId;
	int save_type;
	private BtnMusicUtils btnMusic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expand);
		mCache = CacheManager.getInstance();
		btnMusic = new BtnMusicUtils(this);
		// A userId of 0 or less, which is the default when none is stored, gives save_type 1, and
		// any positive id gives 2; collectState receives this value on each child click.
		userId = mCache.getShare("userId", 0);
		if(userId<=0){
			save_type = 1;
		}else{
			save_type = 2;
		}
		setupViews();
	}

	private void setupViews() {
		ActionbarDir myActionbar = (ActionbarDir) findViewById(R.id.expand_actionbar);
		myActionbar.setTitleText(this.getResources().getString(R.string.manual));
		myActionbar.getSearchbar().setRange("user-manual");//传送给搜索界面的第一个参数，标识是查询手册内容
		ExpandableListView mgroup_listview = (ExpandableListView) findViewById(R.id.expandlistview);
		list = PackageManager.getInstance().getList_user();//获取用户手册中的目录结构
		mlist =new ArrayList<Category>();
		adapter = new ManualAdapter(getApplicationContext());
		List<ManualAdapter.ManualTreeNode> treeNode = adapter.GetTreeNode();//存放目录树
		// Each top category becomes a node with a parent only, then each of its subcategories
		// becomes a node whose children are its pages. mlist gets one entry per node, in step with
		// treeNode: categories A (subcategories A1, A2) and B (B1) give A, A1, A2, B, B1, so group
		// position 2 is A2.
		for (Category category : list) {
			ManualAdapter.ManualTreeNode pNode = new ManualAdapter.ManualTreeNode();
			pNode.setParent(category);//设置父节点

			treeNode.add(pNode);//存放在目录树节点中，父节点

			mlist.add(category);
			for (Category subcatdLog : category.getSubcategory()) {
				ManualAdapter.ManualTreeNode node = new ManualAdapter.ManualTreeNode();
				//设置子节点
				node.setParent(subcatdLog);
				for(Page pages:subcatdLog.getPage()){
					node.getChilds().add(pages);
				}

				treeNode.add(node);//存放在目录树节点中，子节点
				mlist.add(subcatdLog);
			}
		}

		//更新数据
		adapter.UpdateTreeNode(treeNode);
		mgroup_listview.setAdapter(adapter);
		mgroup_listview.setOnChildClickListener(mlistClickEvent);
		mgroup_listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			// Returning false lets the list handle the tap itself, so the group still expands or
			// collapses after the click sound.
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				btnMusic.playMusic();
				return false;
			}
		});
	}

	ExpandableListView.OnChildClickListener mlistClickEvent = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			btnMusic.playMusic();

			ArrayList<MyParcelable> mdirlist = new ArrayList<MyParcelable>();
			Intent intent = new Intent(UserManualActivity.this,
					WebActivity.class);
			CacheManager mCollection= new CacheManager();
			// The group's pages go through collectState with save_type and are wrapped as
			// MyParcelable for the intent. The single page extra is taken straight from the
			// category's page list by childPosition, not from that result.
			List<Page> list=mCollection.collectState(mlist.get(groupPosition).getPage(),save_type);
			for (Page dirlog : list) {
				MyParcelable parcelable = new MyParcelable(dirlog);
				mdirlist.add(parcelable);
			}
			intent.putExtra("page", mlist.get(groupPosition).getPage().get(childPosition));
			intent.putParcelableArrayListExtra("list", mdirlist);
			// ground marks the caller as the manual for WebActivity.
			intent.putExtra("ground", "manual");
			startActivity(intent);

			return false;
		}
	};

}
