/*
 * Shows six collection categories, each with a count of saved items, and opens a category's detail
 * screen when its row is tapped. initData loads PersonalCollection entries, tallies them by their
 * getGround value into six slots and writes the results into number. In the last slot it also adds
 * the size of the user's Car4sshop list. onCreate runs initData before setUpView, which builds the
 * list adapter over firstTitle and number and wires the search bar and row clicks. onResume
 * reloads unless onActivityResult has just patched the counts from a returned result.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.model.Car4sshop;
import com.android.model.Page;
import com.android.model.PersonalCollection;
import com.android.nmc.R;
import com.android.nmc.adapter.ListViewAdapter;
import com.android.nmc.base.BaseApp;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.view.ActionbarDir;
import com.android.nmc.view.Searchbar;

import java.util.ArrayList;
import java.util.List;

public class CollectionActivity extends Activity {
	CacheManager manager;  
	private BtnMusicUtils btnMusic;
	private ListViewAdapter adapter;
	private List<PersonalCollection> collectionData = new ArrayList<PersonalCollection>();
	int userId;
	private String[] firstTitle = new String[6];
	/**
	 * Holds the six counts as strings, in the same order as the rows and as the ground keys
	 * counted in initData and mapped in the row click switch.
	 */
	private String[] number = new String[6];
	private boolean skipReload = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);
		manager = CacheManager.getInstance();
		btnMusic = new BtnMusicUtils(this);
		firstTitle = this.getResources().getStringArray(R.array.firstTitle);
		// Defaults to 0 when no id is stored; 0 or below makes initData read the SD-card list
		// instead of queryList.
		userId = manager.getShare("userId", 0);
		initData();
		setUpView();
	}


	public void initData() {
		collectionData.clear();
		if (userId <= 0) {
			collectionData = manager
					.queryInSdList(PersonalCollection.class);
		} else {
			collectionData = manager.queryList(PersonalCollection.class);
		}
		// Slots are quick, maintain, manual, video, carclass, emergency. For example, grounds
		// [quick, video, video] plus 2 shops give number = {"1","0","0","2","0","2"}.
		int [] num=new int[6];
		// counting stops at the first null entry
		for(int i=0;i<collectionData.size() && collectionData.get(i)!=null;i++){
				String str =collectionData.get(i).getGround();
				if("quick".equals(str)){
					num[0]++;
				}
				if("maintain".equals(str)){
					num[1]++;
				}
				if("manual".equals(str)){
					num[2]++;
				}
				if("video".equals(str)){
					num[3]++;
				}
				if("carclass".equals(str)){
					num[4]++;
				}
				if("emergency".equals(str)){
					num[5]++;
				}
		}
		// Saved 4S shops are counted under the emergency slot, so that row shows emergency
		// collections plus shops.
		List<Car4sshop> shop_list = manager.queryByuserID(Car4sshop.class);
		if(shop_list != null){
			num[5] += shop_list.size();
		}

			for (int i=0;i<num.length;i++) {
				number[i]=num[i]+"";
			}

		}




	/**
	 * Applies delCol/addCol to the in-memory list instead of querying again. onResume runs after
	 * this, and skipReload stops it from overwriting the patched counts.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data!=null){
			skipReload=true;
			ArrayList<PersonalCollection> mdel = data.getParcelableArrayListExtra("delCol");
			ArrayList<PersonalCollection> madd = data.getParcelableArrayListExtra("addCol");
			// Entries are matched through PersonalCollection.equals, so removal only works if the
			// returned objects compare equal to the loaded ones.
			collectionData.removeAll(mdel);
			collectionData.addAll(madd);
			int [] num=new int[6];
			for(int i=0;i<collectionData.size() && collectionData.get(i)!=null;i++){
					String str =collectionData.get(i).getGround();
					if("quick".equals(str)){
						num[0]++;
					}
					if("maintain".equals(str)){
						num[1]++;
					}
					if("manual".equals(str)){
						num[2]++;
					}
					if("video".equals(str)){
						num[3]++;
					}
					if("carclass".equals(str)){
						num[4]++;
					}
					if("emergency".equals(str)){
						num[5]++;
					}
			}
			List<Car4sshop> shop_list = manager.queryByuserID(Car4sshop.class);
			if(shop_list != null){
				num[5] += shop_list.size();
			}
			for (int i=0;i<num.length;i++) {
				number[i]=num[i]+"";
			}

			// The same firstTitle and number arrays are passed in again after being rewritten, so
			// the adapter shows the new counts.
			adapter.updatalist(firstTitle,number);
			adapter.notifyDataSetChanged();
		}
	}


	protected void onResume() {
		super.onResume();
		// Reloads only when no result was just handled; otherwise this resume is skipped once and
		// skipReload is reset.
		if(skipReload==false){
			initData();
			adapter.updatalist(firstTitle,number);
			adapter.notifyDataSetChanged();
	}else {
		skipReload=false;
	}

}

	public void setUpView() {
				ListView lv_collect = (ListView) findViewById(R.id.lv_collect);

				// Needs number already filled, which is why onCreate calls initData before
				// setUpView.
				adapter = new ListViewAdapter(firstTitle,number);
				lv_collect.setAdapter(adapter);

				ActionbarDir actionbar = (ActionbarDir) findViewById(R.id.collect_actionbar);
				Searchbar searchbar = actionbar.getSearchbar();
				searchbar.setRange("all");

				final AutoCompleteTextView mEdit = searchbar.getEdit();
				mEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// clear the input
						mEdit.setText("");

						// get the Page at this position from the AutoCompleteTextView's adapter
						Page mPage = (Page) mEdit.getAdapter().getItem(position);

						// open the matching html resource
						Intent mIntent = new Intent(CollectionActivity.this,
								WebActivity.class);
						mIntent.putExtra("resId", mPage.getResource_id());
						// Request code 1 routes WebActivity's result to onActivityResult, which
						// then sets skipReload.
						startActivityForResult(mIntent, 1);

					}
				});


		lv_collect.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// A zero count shows a short toast instead of opening the detail screen.
				if(Integer.parseInt(number[position])!=0){
					btnMusic.playMusic();
				String ground = null;
				String str="" ;
				str = firstTitle[position];
					// Maps the row back to the ground key used when counting, so row and detail
					// list share one category.
					switch (position) {
					case 0:
						ground = "quick";
						break;
					case 1:
						ground = "maintain";
						break;
					case 2:
						ground = "manual";
						break;
					case 3:
						ground = "video";
						break;
					case 4:
						ground = "carclass";
						break;
					case 5:
						ground = "emergency";
						break;
					}

					List<String> htmlIdList = new ArrayList<String>();
					for (int i = 0; i < collectionData.size(); i++) {
						if(ground.equals(collectionData.get(i).getGround())){
							htmlIdList.add(collectionData.get(i).getCollectId()) ;
						}
					}


					Intent intent = new Intent(BaseApp.getAppContext(),
							CollectionDetailActivity.class);
					// Only the ground key is passed; the detail screen runs its own query for that
					// category.
					intent.putExtra("parent", ground);
					startActivity(intent);
				}
				else{
					Toast.makeText(getApplicationContext(), "\u6ca1\u6709\u6536\u85cf\uff01", Toast.LENGTH_SHORT).show();
				}


			}
		});

			}


}
