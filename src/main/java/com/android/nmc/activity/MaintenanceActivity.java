/*
 * Shows the maintenance categories from PackageManager's maintenance list as an expandable list,
 * with each category as a group and its pages as children, and opens WebActivity for the chosen
 * page. onCreate reads the stored userId to choose save_type before setupViews builds the tree.
 * The child click handler passes save_type to CacheManager.collectState to build the page list
 * sent along with the clicked page. Both click handlers play the button sound first.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.android.view.expand.TreeViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class MaintenanceActivity extends Activity {

	private ArrayList<Category> list;
	private BtnMusicUtils btnMusic;
	private TreeViewAdapter adapter;
	CacheManager mCache;
	
	/**
	 * save_type is 1 when no user is logged in (stored userId 0 or below, 0 being the default when
	 * none is stored) and 2 otherwise; it is read only as the second argument to collectState in
	 * the child click handler.
	 */
	int userId,save_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expand);
		mCache = CacheManager.getInstance();
		btnMusic = new BtnMusicUtils(this);
		userId = mCache.getShare("userId", 0);
		if(userId <= 0){
			save_type = 1;
		}else{
			save_type = 2;
		}
		setupViews();
	}

	private void setupViews() {
		ActionbarDir actionbar = (ActionbarDir) findViewById(R.id.expand_actionbar);
		actionbar.getSearchbar().setRange("repair-maintenance");
		ExpandableListView exlist = (ExpandableListView) findViewById(R.id.expandlistview);
		adapter = new TreeViewAdapter(this,0);
		list = PackageManager.getInstance().getList_maintence();
		List<TreeViewAdapter.TreeNode> treeNode = adapter.GetTreeNode();
		// Each category becomes one tree node holding all its pages in list order, so group and
		// child positions line up with indices into list and getPage(), which the child handler
		// relies on.
		for (Category category : list) {
			TreeViewAdapter.TreeNode node = new TreeViewAdapter.TreeNode();
			node.setParent(category);
			for (Page page : category.getPage()) {
				node.getChilds().add(page);
			}
			treeNode.add(node);
		}
		
		adapter.UpdateTreeNode(treeNode);
		exlist.setAdapter(adapter);
		
		exlist.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				btnMusic.playMusic();
				boolean flag = false;
				// A group without children opens its first page directly, if it has one. Returning
				// true consumes the click, so the group is never expanded.
				if (!adapter.GrouphasChild(groupPosition)
						&& !((Category) adapter.getGroup(groupPosition)).getPage().isEmpty()) {
					Intent intent = new Intent(MaintenanceActivity.this, WebActivity.class);
					intent.putExtra("page",((Category) adapter.getGroup(groupPosition)).getPage().get(0));
					// Marks this launch with "carclass", whereas a child click sends "maintain".
					intent.putExtra("ground", "carclass");
					startActivity(intent);
					flag = true;
				}
				return flag;
			}
		});
		
		exlist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parentView, View view, int groupPosition, int childPosition, long id) {
				btnMusic.playMusic();
				// collectState is given every page of the clicked group, not just the clicked one,
				// so WebActivity gets the whole group under "list" and the clicked page under
				// "page".
				ArrayList<MyParcelable > mlist = new ArrayList<MyParcelable>();
				Intent intent = new Intent(MaintenanceActivity.this, WebActivity.class);
				CacheManager mCollection = new CacheManager();
				for(Page page : mCollection.collectState(list.get(groupPosition).getPage(),save_type)){
					MyParcelable myp = new MyParcelable(page);
					mlist.add(myp);
				}
				intent.putExtra("page",list.get(groupPosition).getPage().get(childPosition));
				Log.e("MaintenanceActivity",list.get(groupPosition).getPage().get(childPosition).toString());
				intent.putParcelableArrayListExtra("list", mlist);
				intent.putExtra("ground", "maintain");
				startActivity(intent);
				// Returns false after WebActivity is started, so the click is not reported as
				// consumed.
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
