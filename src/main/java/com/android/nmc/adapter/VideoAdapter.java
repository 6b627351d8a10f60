/*
 * Fills a list view with car videos. The constructor and updatalist both drop entries with one
 * fixed name, then look up each remaining video's resource id in the CacheManager collection store
 * and record the result on the video and in the parallel mState list. getView binds each row from
 * its video: it sizes the thumbnail to a sixth of the screen below the action bar, loads the
 * picture through xUtils BitmapUtils, starts VideoPlayer from the play icon and toggles the
 * collect flag on the star. Which store is queried is fixed once, in the constructor, from the
 * saved user id.
 */
package com.android.nmc.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.manager.BitmapHelp;
import com.android.manager.CacheManager;
import com.android.model.CarVideo;
import com.android.model.PersonalCollection;
import com.android.nmc.R;
import com.android.nmc.activity.VideoPlayer;
import com.android.nmc.base.BaseConst;
import com.android.nmc.view.FavoriteStar;
import com.android.nmc.view.MyDialog;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends BaseAdapter{
	private Context context;
	/**
	 * Row thumbnail height in pixels, computed once in the constructor and reused by every getView
	 * call.
	 */
	private int item_height;
	private List<CarVideo> list;
	private CacheManager cm;
	/**
	 * Store type passed to queryByresId. It is chosen once from login state and reused by
	 * updatalist, so a later login or logout only takes effect when a new adapter is built.
	 */
	private int save_type;
	private int userId;
	MyDialog dialog;
	BitmapUtils bitmapUtils;
	// 收藏星标的状态
	private ArrayList<Boolean> mState = new ArrayList<Boolean>();

	public VideoAdapter(List<CarVideo> mlist, Context context) {
		this.context = context;
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		bitmapUtils.configDefaultLoadingImage(R.drawable.video01);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.video01);
		//自适应高度
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int scr_height=wm.getDefaultDisplay().getHeight();
		// The int cast applies to the difference before the division by six, so the result
		// truncates; e.g. a 1920 px screen and a 96 px action bar give 1824 / 6 = 304 px per row.
		item_height=(int) (scr_height-context.getResources().getDimension(R.dimen.actionbar_height))/6;
		cm=CacheManager.getInstance();//获取数据库操作对象
		// A stored id of 0 or less, including the default 0 when nothing is saved, counts as
		// logged out.
		userId = cm.getShare(BaseConst.SP_USERID, 0);
		//判断用户是否登陆
		if (userId <= 0) {
			//未登录：按本地收藏类型查询
			save_type = CacheManager.DB_IN_SD;
		}else {
			//已登录：按登录后收藏类型查询
			save_type = CacheManager.DB_IN_CACHE;
		}
		dialog = new MyDialog(context);
		// Removing in place with i-- keeps the index on the element that shifted into the removed
		// slot, so consecutive matches are all dropped; the caller's list itself is changed and
		// then kept as the backing list.
		for (int i = 0; i < mlist.size(); i++) {
			if ("更换车轮".equals(mlist.get(i).getVideoName())) {
				mlist.remove(i--);
			}
		}
		list = mlist;
		// mState is rebuilt in the same order as list, so index i of both refers to the same
		// video; getStates hands this same list to callers.
		mState.clear();
		for(int i = 0; i<list.size(); i++){
			CarVideo video = list.get(i);
			
			// 收藏状态(判断本地数据库是否有该条数据)
			PersonalCollection collection = cm.queryByresId(video.getrId(), save_type);
			if (collection !=null) {
				video.setCollect_state(true);
				// Copies the stored row's id onto the video; when no row exists the video's id is
				// left as it was.
				video.setId(collection.getId());
				list.set(i, video);
				mState.add(true);
			}else {
				video.setCollect_state(false);
				list.set(i, video);
				mState.add(false);
			}
		}
	}
	
	/**
	 * Applies the same filtering and collection lookup as the constructor to a new list; it does
	 * not call notifyDataSetChanged, so the caller must do that for the view to refresh.
	 */
	public void updatalist(List<CarVideo> mlist){
		for (int i = 0; i < mlist.size(); i++) {
			if ("更换车轮".equals(mlist.get(i).getVideoName())) {
				mlist.remove(i--);
			}
		}
		list = mlist;
		mState.clear();
		for(int i = 0; i<list.size(); i++){
			CarVideo video = list.get(i);
			
			// 收藏状态(判断本地数据库是否有该条数据)
			PersonalCollection collection = cm.queryByresId(video.getrId(), save_type);
			if (collection !=null) {
				video.setCollect_state(true);
				video.setId(collection.getId());
				list.set(i, video);
				mState.add(true);
			}else {
				video.setCollect_state(false);
				list.set(i, video);
				mState.add(false);
			}
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	// 返回收藏状态
	public ArrayList<Boolean> getStates(){
		return mState;
	}
	
	/**
	 * Formats seconds as minutes:seconds, with the seconds zero-padded to two digits and the
	 * minutes unpadded; e.g. 125 gives 2:05 and 3600 gives 60:00.
	 */
	private String getDuration(int time){
		int minute = time/60;
		int second = time%60;
		String sec ; 
		if(second<10){
			sec = "0"+second;
		}else{
			sec = second+"";
		}
		return minute+":"+sec;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Rows are recycled: a new row inflates the layout and caches its child views in a Holder
		// stored as the tag, and a recycled row reads that tag back.
		if(convertView == null){
			holder = new Holder();
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.item_video, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_duration = (TextView) convertView.findViewById(R.id.tv_duration);
			holder.star = (FavoriteStar) convertView.findViewById(R.id.favorite_star);
			holder.iv_player = (ImageView) convertView.findViewById(R.id.iv_player);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		final CarVideo item = list.get(position);
		
		//图片自适应
		Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.video01);
		int h=bitmap.getHeight();
		int w = bitmap.getWidth();
		int width=w*item_height/h;
		holder.iv.setLayoutParams(new RelativeLayout.LayoutParams(width ,item_height));
		
		if(item.getPicUrl().startsWith("http://")){
			bitmapUtils.display(holder.iv, item.getPicUrl());
		}else{
			bitmapUtils.display(holder.iv, BaseConst.getPacturePath() + item.getPicUrl());
		}
		holder.iv_player.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e("videoUrl", item.getVideoUrl());
				Intent intent = new Intent();
				// CarVideo travels as an Intent extra, so it must be Serializable or Parcelable
				// for this overload to compile.
				intent.putExtra("video", item);
				intent.setClass(context, VideoPlayer.class);
				context.startActivity(intent);
			}
		});
		
		holder.tv_title.setText(item.getVideoName());
		holder.tv_duration.setText(context.getString(R.string.video_duration, getDuration(item.getPlayTime())));
		holder.star.setChecked(item.getCollect_state());

		holder.star.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the in-memory flag on the video changes here; neither the collection store
				// nor mState is touched.
				item.setCollect_state(!item.getCollect_state());
				list.set(position, item);
			}
		});
		return convertView;
	}
	
	class Holder{
		ImageView iv,iv_player;
		TextView tv_title,tv_duration;
		FavoriteStar star;
		ProgressBar mBar;
	}
}
