/*
 * Lists the quick-guide pages from PackageManager with their collect state, and opens a page in
 * WebActivity when it is tapped in the list or in the search bar's suggestions. list, mdirlist and
 * mState are kept index-aligned: mState holds each page's collect state as loaded or as reported
 * back, and list holds the current state. onActivityResult applies collect changes reported by
 * WebActivity. onDestroy writes the difference between list and mState through CacheManager, using
 * the SD-card methods when userId is not positive and the other methods otherwise.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.model.MyParcelable;
import com.android.model.Page;
import com.android.model.PersonalCollection;
import com.android.nmc.R;
import com.android.nmc.adapter.QuickAdapter;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.view.ActionbarDir;
import com.android.nmc.view.Searchbar;

import java.util.ArrayList;
import java.util.List;

public class QuickActivity extends Activity {

	/**
	 * Parcelable copies of list's pages, passed to WebActivity as "list".
	 */
	private ArrayList<MyParcelable> mdirlist;
	private Searchbar searchbar;
	private QuickAdapter adapter;
	private ArrayList<Page> list;
	private CacheManager mCollection;
	/**
	 * Collect state of each page at load time, updated when WebActivity reports a change.
	 * saveCollect compares list against it.
	 */
	private ArrayList<Boolean> mState;
	/**
	 * Set to 1 when no user id is stored (userId <= 0) and to 2 otherwise. It is passed to
	 * CacheManager when reading and looking up collect states.
	 */
	private int save_type;
	private int userId = 0;
	private BtnMusicUtils btnMusic;
	public QuickActivity(){
		mdirlist = new ArrayList<MyParcelable>();
		list=new ArrayList<Page>();
		mState = new ArrayList<Boolean>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		mCollection = CacheManager.getInstance();
		userId = mCollection.getShare("userId", 0);
		if(userId<=0){
			save_type = 1;
		}else{
			save_type = 2;
		}
		btnMusic = new BtnMusicUtils(this);
		setupViews();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each page whose resource id appears in delCol or addCol has its collect state flipped,
		// and mdirlist and mState are updated at the same index. Because mState also receives the
		// new value, saveCollect will not write these changes again. A page listed in both extras
		// is flipped twice and ends unchanged.
		if(data!=null){
			ArrayList<PersonalCollection> mdel = data.getParcelableArrayListExtra("delCol");
			ArrayList<PersonalCollection> madd = data.getParcelableArrayListExtra("addCol");
			if(mdel!=null&&mdel.size()>0){
				for(int i=0;i<list.size();i++){
					for(int j=0;j<mdel.size();j++){
						if(list.get(i).getResource_id().equals(mdel.get(j).getCollectId())){
							Page mpage = list.get(i);
							mpage.setCollect_state(!mpage.getCollect_state());
							list.set(i, mpage);
							mdirlist.set(i, new MyParcelable(mpage));
							mState.set(i, mpage.getCollect_state());

						}
					}
				}
			}
			if(madd!=null&&madd.size()>0){
				for(int i=0;i<list.size();i++){
					for(int j=0;j<madd.size();j++){
						if(list.get(i).getResource_id().equals(madd.get(j).getCollectId())){
							Page mpage = list.get(i);
							mpage.setCollect_state(!mpage.getCollect_state());
							list.set(i, mpage);
							mdirlist.set(i, new MyParcelable(mpage));
							mState.set(i, mpage.getCollect_state());
						}
					}
				}
			}
		}
		// Runs even when data is null, so the adapter is refreshed after every return from
		// WebActivity.
		adapter.setMlist(list);
		adapter.notifyDataSetChanged();
	}

	private void setupViews(){
		ListView listview=(ListView)findViewById(R.id.listview);
		list.clear();
		// list is replaced rather than filled, so the clear above only empties the old instance.
		list=mCollection.collectState(PackageManager.getInstance().getList_quick(), save_type);
		mdirlist.clear();
		mState.clear();
		for(int i=0;i<list.size();i++){
			Page page = list.get(i);
			mState.add(page.getCollect_state());
			MyParcelable parcelable = new MyParcelable(page);
			mdirlist.add(parcelable);
		}
		
		adapter=new QuickAdapter(list,this);
		listview.setAdapter(adapter);
		searchbar =  ((ActionbarDir) findViewById(R.id.actionbar)).getSearchbar();
		searchbar.setRange("quick-guide");
		final AutoCompleteTextView mEdit = searchbar.getEdit();
		mEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A search suggestion opens the chosen page without the page list. Request code 1
				// routes the result back to onActivityResult.
				mEdit.setText("");
				Page mPage = (Page)mEdit.getAdapter().getItem(position);
				Intent mIntent = new Intent(QuickActivity.this,WebActivity.class);
				mIntent.putExtra("page", mPage);
				mIntent.putExtra("ground", "quick");
				startActivityForResult(mIntent,1);
			}
		});
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				btnMusic.playMusic();
				// Row 0 opens the image overview at the adapter's overview index when that index
				// is not negative. Other rows open the tapped page together with the whole list.
				if(position==0&&adapter.getOverviewIndex()>=0){
					Intent intent =new Intent(QuickActivity.this,HotImgActivity.class);
					intent.putExtra("imgPosition", adapter.getOverviewIndex());
					startActivity(intent);
					
				}else{
					Page pager=(Page) adapter.getItem(position);
					Intent intent = new Intent();
					intent.setClass(QuickActivity.this , WebActivity.class);
					intent.putExtra("page", pager);
					intent.putParcelableArrayListExtra("list", mdirlist);
					intent.putExtra("ground", "quick");
			
					startActivityForResult(intent, 1);
				}
			}
		});
		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		saveCollect();
	}

	/**
	 * Writes only the pages whose state differs from mState. A page that is now collected is added
	 * unless queryByresId already finds it, and a page no longer collected is deleted by its own
	 * id. Example: states at load [false, true] and now [true, true] mean only page 0 is added.
	 */
	private void saveCollect() {
		List<PersonalCollection> mAddCollectList = new ArrayList<PersonalCollection>();
		List<PersonalCollection> mDelCollectList = new ArrayList<PersonalCollection>();
		CacheManager mCollectionManager = new CacheManager();
		for(int i=0;i<list.size();i++){
			if(list.get(i).getCollect_state()!=mState.get(i).booleanValue()){
				PersonalCollection mCollect = new PersonalCollection("quick",
						list.get(i).getResource_name(), list.get(i).getResource_id());
				if(list.get(i).getCollect_state()){
					PersonalCollection mcol = mCollectionManager.queryByresId(mCollect.getCollectId(), save_type);
					if(mcol == null){
						mAddCollectList.add(mCollect);
					}
				}else{
					mCollect.setId(list.get(i).getId());
					mDelCollectList.add(mCollect);
				}
			}
		}
		if(mDelCollectList.size() > 0){
			if(userId<=0){
				mCollectionManager.deleteListInSD(mDelCollectList);
			}else{
				mCollectionManager.deleteList(mDelCollectList);
			}
		}
		if(mAddCollectList.size() > 0){
			if(userId<=0){
				mCollectionManager.savelistInSd(mAddCollectList);
			}else{
				mCollectionManager.saveList(mAddCollectList);
			}
		}
	}

}
