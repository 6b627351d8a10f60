/*
 * Shows the current package's car videos, keeps them in step with the server, and records
 * collection changes when the screen closes. onCreate takes the list from PackageManager and, when
 * that is empty, from the cache plus a server request. requestVideo posts the model and year taken
 * from the current package name. compareList rewrites the cached videos and catalogues and
 * refreshes the shared list_video, search bar and adapter when the reply differs. onDestroy
 * compares each video's collect state with the adapter's and saves or deletes collection entries,
 * on SD or not depending on userId.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.manager.CacheManager;
import com.android.manager.InteractionManager;
import com.android.manager.PackageManager;
import com.android.model.CarVideo;
import com.android.model.Catalogue;
import com.android.model.PersonalCollection;
import com.android.nmc.R;
import com.android.nmc.adapter.VideoAdapter;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.utils.LogUtil;
import com.android.nmc.view.ActionbarDir;
import com.android.nmc.view.Searchbar;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//视频页面设计
public class VideoActivity extends Activity {
	
	private CacheManager cm;
	private final static String CARYEAR = "carYear";
	private final static String CARMODEL = "carModel";
	private RelativeLayout rl_reload;
	private Button btn_reload;
	private List<CarVideo> list_video ;
	private Searchbar searchbar;
	private VideoAdapter adapter;
	private ListView listview;
	/**
	 * Replaced in onDestroy by the adapter's per-row states, which are read by the same index as
	 * list_video.
	 */
	private ArrayList<Boolean> mState=new ArrayList<Boolean>();
	private int save_type;
	private int userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		cm = CacheManager.getInstance();
		listview = (ListView) findViewById(R.id.listview);
		rl_reload=(RelativeLayout)findViewById(R.id.video_rl_reload);
		btn_reload=(Button)findViewById(R.id.video_btn_reload);
		btn_reload.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Retries the request after a failure has left the reload panel visible.
				requestVideo();
			}
		});
		ActionbarDir myActionbar = (ActionbarDir) findViewById(R.id.video_actionbar);
		searchbar = myActionbar.getSearchbar();
		searchbar.setRange("video-info");  //传递给searchbar的第一个参数，用来标识它是查询什么类型的内容
		userId = cm.getShare("userId", 0);
		
		//取数据
		list_video = PackageManager.getInstance().getList_video();
		// Only when PackageManager has no videos is the cache read, each video given its
		// catalogues by rId, and the server asked for a fresh list. The request is asynchronous,
		// so the adapter below first shows the cached list.
		if (list_video.size()<1) {
			//从数据库中读取视频集合
			list_video = cm.queryList(CarVideo.class);
			for (int i = 0; i < list_video.size(); i++) {
				CarVideo mCarVideo = list_video.get(i);
				ArrayList<Catalogue> catalogues=(ArrayList<Catalogue>) cm.queryByCata(mCarVideo.getrId());//查询某个视频属于哪些目录。
				mCarVideo.setRefResList(catalogues);
				list_video.set(i, mCarVideo);
			}

			requestVideo();
		}
		adapter = new VideoAdapter(list_video, this);
		searchbar.setList_Video(list_video);
		listview.setAdapter(adapter);
	}

	private void requestVideo() {
		JSONObject json = new JSONObject();
		CacheManager cm = CacheManager.getInstance();
		String packageName = cm.getShare("current_package",null);
		// The current package name is expected as model_year, so "abc_xyz" sends carModel abc and
		// carYear xyz. With no stored name, or with the text "null", no request is made.
		if (!TextUtils.isEmpty(packageName) && !"null".equals(packageName))
		{
			String carmodel [] = packageName.split("_");
			try
			{
				json.put(CARMODEL, carmodel[0]);
				json.put(CARYEAR, carmodel[1]);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}else{
			return;
		}
		LogUtil.Log(R.string.log_get_videolist);
		InteractionManager.getInstance().request(
				"http://203.0.113.5:8201/cms-web/api/car/video/list",
				json, new RequestCallBack<String>() 
				{
					@Override
					public void onSuccess(ResponseInfo<String> response)
					{
						List<CarVideo> list;
						String json = response.result;
						String respCode = JsonUtil.getRespCode(json);
						// Only the code "000000" is handled as success; it shows the list and
						// hides the reload panel before carVideoList is parsed.
						if(respCode.equals("000000")){
							listview.setVisibility(View.VISIBLE);
							rl_reload.setVisibility(View.GONE);
							list= JsonUtil.getJsonList(json, "carVideoList", CarVideo.class);
							for (int i = 0; i < list.size(); i++) {
								CarVideo mVideo = list.get(i);
								// Server ids are copied into each video's string rId and into its
								// catalogues' res_id and videoId; rId is the key onCreate passes
								// to queryByCata when reading the cache back.
								mVideo.setrId(String.valueOf(mVideo.getId()));
								ArrayList<Catalogue> catalogues = mVideo.getRefResList();
								if (mVideo.getRefResList()!=null)
								{

									for (int j = 0; j < catalogues.size(); j++) {
										Catalogue mCatalogue = catalogues.get(j);
										mCatalogue.setRes_id(String.valueOf(mCatalogue.getId()));
										mCatalogue.setVideoId(String.valueOf(mVideo.getId()));
										catalogues.set(j, mCatalogue);
									}
									mVideo.setRefResList(catalogues);
								}
								list.set(i, mVideo);
							}

							compareList(list);
						}
						else{
							// On an error reply the reload panel appears only if nothing is shown
							// yet, and an existing list stays.
							if(list_video.size()<1){
								rl_reload.setVisibility(View.VISIBLE);
							}
							String memo = JsonUtil.getMemo(json);
							LogUtil.Log(VideoActivity.this.getString(
									R.string.log_failure_videolist,
									(respCode + " memo:" + memo)));
						}

					}

					@Override
					public void onFailure(HttpException error, String msg)
					{
						LogUtil.Log(VideoActivity.this.getString(
								R.string.log_failure_videolist,
								msg));
						if(list_video.size()<1){
							rl_reload.setVisibility(View.VISIBLE);
						}
					}
				});
	}
	
	/**
	 * An empty or null reply changes nothing. A different length, or an empty old list, rewrites
	 * the cache: all CarVideo rows and all Catalogue rows are deleted and replaced by the new
	 * videos and each video's catalogues. list_video is then refilled and passed to the adapter,
	 * and the search bar gets the new list.
	 */
	private void compareList(List<CarVideo> newlist){
		CacheManager cm = CacheManager.getInstance();
		int size_old=0;
		int size_new=0;
		if (list_video!=null) {
			size_old = list_video.size();
		}

		if (newlist!=null) {
			size_new = newlist.size();
		}
		if (size_new!=0) {
			if (size_old==0||size_new!=size_old) {
				
				cm.deleteAll(CarVideo.class);
				cm.saveList(newlist);
                cm.deleteAll(Catalogue.class);
				for (int i = 0; i < newlist.size(); i++) {
					cm.saveList(newlist.get(i).getRefResList());
				}
				LogUtil.Log(getString(R.string.log_save_video,newlist.size()));
				copyList(newlist);
				searchbar.setList_Video(newlist);
				if (adapter == null) {
					adapter = new VideoAdapter(list_video, this);
				}else {
					adapter.updatalist(list_video);
					adapter.notifyDataSetChanged();
				}
				
			}else {
				// With equal lengths, every old video is compared with every new one. The first
				// pair whose URLs differ, ignoring case, triggers the same rewrite and then
				// returns.
				for(CarVideo oldvideo:list_video){
					for(CarVideo newvideo:newlist){
						if(!newvideo.getVideoUrl().equalsIgnoreCase(oldvideo.getVideoUrl())){

							cm.deleteAll(CarVideo.class);
							cm.saveList(newlist);
			                cm.deleteAll(Catalogue.class);
							for (int i = 0; i < newlist.size(); i++) {
								cm.saveList(newlist.get(i).getRefResList());
							}
							LogUtil.Log(getString(R.string.log_save_video,newlist.size()));
							copyList(newlist);
							searchbar.setList_Video(newlist);
							if (adapter == null) {
								adapter = new VideoAdapter(list_video, this);
							}else {
								adapter.updatalist(list_video);
								adapter.notifyDataSetChanged();
							}
							return;
						}
					}
				}
				
			}
		}
	}
	
	/**
	 * Refills list_video in place, keeping the same list object that onCreate handed to the
	 * adapter and search bar.
	 */
	private void copyList(List<CarVideo> list){
		list_video.clear();
		for(CarVideo video : list){
			list_video.add(video);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		List<PersonalCollection> mAddCollectList = new ArrayList<PersonalCollection>();
		List<PersonalCollection> mDelCollectList = new ArrayList<PersonalCollection>();
		mState=adapter.getStates();//标记收藏状态为true的视频
		
		// A video is queued only when its own collect_state differs from the adapter's state at
		// the same index. If its collect_state is true it goes to the add list, otherwise it goes
		// to the delete list with its id set.
		for(int i=0;i<list_video.size();i++){
			if (list_video.get(i).getCollect_state()!=mState.get(i)) {
				PersonalCollection mCollect = new PersonalCollection("video", list_video.get(i).getVideoName(),list_video.get(i).getrId());//传递的参数赋值给PersonalCollection的属性
				if (list_video.get(i).getCollect_state()) {
					mAddCollectList.add(mCollect);
				}else {
					mCollect.setId(list_video.get(i).getId());
					mDelCollectList.add(mCollect);
				}
			}
			
		}
		CacheManager mCollectionManager = new CacheManager();
		// A userId of 0 or less uses the SD variants and any positive id uses the plain ones;
		// deletions run before additions.
		if (mDelCollectList.size()>0) {
			if (userId<=0) {
				mCollectionManager.deleteColListSD(mDelCollectList);
			}else {
				mCollectionManager.deleteColList(mDelCollectList);
			}
		}
		if (mAddCollectList.size()>0) {
			if (userId<=0) {
				mCollectionManager.savelistInSd(mAddCollectList);
			}else {
				mCollectionManager.saveList(mAddCollectList);
			}
		}
	}
}
