/*
 * Lets the user pick a province and returns it as the "province" extra with RESULT_OK. The user
 * can pick from the full list, sorted by pinyin with a letter index bar, or from names that start
 * with typed text. onCreate loads cached provinces from CacheManager, requests the server list and
 * builds the views. When the response arrives, compareCity replaces the list, re-sorts it,
 * refreshes the adapter and rewrites the cache, but only if the lists differ. chinaSort keeps
 * titlelist parallel to citylist, one first letter per row, and both the search box and the index
 * bar use it to jump to a position.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.InteractionManager;
import com.android.model.Province;
import com.android.nmc.R;
import com.android.nmc.adapter.SearchCityAdapter;
import com.android.nmc.adapter.TextBaseAdapter;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.utils.PingYinUtil;
import com.android.nmc.view.SeekBar_Right;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SearchCityActivity extends Activity {
	private SeekBar_Right right_bar;//快速索引条
	
	private ArrayList<Province> citylist;
	private ArrayList<Province> search_list;
	/**
	 * titlelist[i] is the first pinyin letter of citylist.get(i); it is rebuilt every time
	 * citylist is sorted.
	 */
	private String[] titlelist;
	
	private TextBaseAdapter adapter_base;
	private ListView listview_city, listview_search;
	
	private TextView text_tag;
	private CacheManager cm;
	private BtnMusicUtils btnMusic;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchcity_layout);
		cm = CacheManager.getInstance();
		//获取本地数据库中省市数据
		citylist = (ArrayList<Province>) cm.queryList(Province.class);
		btnMusic = new BtnMusicUtils(this);
		// The request goes out before setupViews, but compareCity uses adapter_base, which
		// setupViews creates, so the response has to be handled after onCreate completes.
		requestData();
		setupViews();
	}
	
	private void requestData(){
		InteractionManager im = InteractionManager.getInstance();
		if(im.checkNetworkState(getApplicationContext())){
			im.request("http://203.0.113.5:8201/cms-web/api/base/prov/list", new RequestCallBack<String>(){

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					Toast.makeText(SearchCityActivity.this, "获取失败！", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					String result = response.result;
					// An empty body leaves the cached list and the cache untouched.
					if(!TextUtils.isEmpty(result)){
						List<Province> mlist = JsonUtil.getJsonList(result, "provinceList", Province.class);
						compareCity(mlist);
					}
				}
				
			});
		}
	}
	
	private void compareCity(List<Province> new_list){
		if(new_list!=null){
			// Skips every update when the sizes match and each new entry is contained in the
			// cached list, tested with Province's equals; the first missing entry breaks out to
			// the update, and a size difference skips the check entirely.
			if(citylist!=null&&citylist.size()==new_list.size()){
				for(int i = 0 ; i < citylist.size();i++){
					if(!citylist.contains(new_list.get(i))){
						break;
					}else if(i+1 == citylist.size()){
						return;
					}
				}
			}
			citylist.clear();
			citylist.addAll(new_list);
			chinaSort();
			adapter_base.updatelist(citylist,titlelist);
			adapter_base.notifyDataSetChanged();
			// The stored rows are replaced wholesale with the server list, so the next launch
			// starts from it.
			cm.deleteAll(Province.class);
			cm.saveList(new_list);
		}
	}

	/**
	 * 初始化界面
	 */
	private void setupViews() {
		EditText et_search = (EditText) findViewById(R.id.et_search);
		listview_search = (ListView) findViewById(R.id.listview_search);
		search_list = new ArrayList<Province>();
		listview_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				btnMusic.playMusic();
				Province mp = search_list.get(position);
				Intent it = new Intent();
				it.putExtra("province", mp);
				setResult(RESULT_OK, it);
				finish();
			}
		});
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String content = s.toString();
				if(!TextUtils.isEmpty(content)){
					
					char c = s.charAt(0);
					// Text starting with a character between 'A' and 'z' is treated as an index
					// letter: the full list stays and jumps to the first row whose letter equals
					// the whole text, ignoring case. For example, "b" jumps, but "bj" matches no
					// title and the position stays.
					if('A'<=c&&c<='z'){
						for(int i=0;i<titlelist.length;i++){
							if(content.equalsIgnoreCase(titlelist[i])){
								listview_city.setSelection(i);
								break;
							}
						}
						listview_city.setVisibility(View.VISIBLE);
						right_bar.setVisibility(View.VISIBLE);
						listview_search.setVisibility(View.GONE);
					}else{
						// Any other text, such as Chinese characters, filters by name prefix and
						// swaps the full list and index bar for the results list.
						getSearch(content);
						listview_search.setAdapter(new SearchCityAdapter(search_list, SearchCityActivity.this));
						listview_city.setVisibility(View.GONE);
						right_bar.setVisibility(View.GONE);
						listview_search.setVisibility(View.VISIBLE);
					}
				}else{
					// Clearing the box restores the full list and index bar.
					listview_city.setVisibility(View.VISIBLE);
					right_bar.setVisibility(View.VISIBLE);
					listview_search.setVisibility(View.GONE);
				}
			}
		});
		listview_city = (ListView) findViewById(R.id.listview_city);
		right_bar = (SeekBar_Right) findViewById(R.id.right_bar);
		text_tag = (TextView) findViewById(R.id.text_tag);
		// Sorting happens before the adapter is built, so rows and titlelist line up from the
		// first draw.
		chinaSort();

		adapter_base = new TextBaseAdapter(this, citylist, titlelist);
		listview_city.setAdapter(adapter_base);
		listview_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				btnMusic.playMusic();
				// Taken from the adapter, so the returned province is the one the row displayed
				// after any updatelist.
				Province mp = (Province) adapter_base.getItem(position);
				
				Intent it = new Intent();
				it.putExtra("province", mp);
				setResult(RESULT_OK, it);
				finish();
			}
		});
		right_bar.setOnclickViewRight(new SeekBar_Right.OnclickViewRight() {
			@Override
			public void onRelease() {
				//点击事件抬起，快速索引内容消失
				text_tag.setVisibility(View.GONE);
			}

			@Override
			public void onLetter(String str) {
				//点击事件按下或移动，快速索引内容变换
				text_tag.setText(str);
				text_tag.setVisibility(View.VISIBLE);
				// Selects the first row for that letter; a letter with no province leaves the list
				// where it is.
				for(int i=0;i<titlelist.length;i++){
					if(str.equalsIgnoreCase(titlelist[i])){
						listview_city.setSelection(i);
						break;
					}
				}
			}
		});
	}

	/**
	 * 根据汉语拼音排序城市，从A开始到Z
	 */
	public void chinaSort() {
		Collator.getInstance(Locale.CHINA);
		Collections.sort(citylist, new SortPrivonce());
		
		titlelist = new String[citylist.size()];
		for (int i = 0; i < citylist.size(); i++) {
			// 重庆市 is forced under 'c' to agree with the comparator, which sorts its pinyin as
			// chongqingshi.
			if (citylist.get(i).getProvName().equals("重庆市")) {
				PingYinUtil.converterToFirstSpell(citylist.get(i).getProvName()).charAt(0);
				titlelist[i] = String.valueOf('c');
			} else {
				titlelist[i] = String.valueOf(PingYinUtil.converterToFirstSpell(citylist.get(i).getProvName()).charAt(0));
			}
		}
	}
	
	//从集合中找到开头一致的城市
	private void getSearch(String s) {
		// Rebuilt in place on each keystroke; the caller then sets a new adapter over this list.
		search_list.clear();
		for (Province city : citylist) {
			if (city.getProvName().startsWith(s)) {
				search_list.add(city);
			}
		}
	}
	
	class SortPrivonce implements Comparator<Province>{
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(Province lhs, Province rhs) {
			String s1 = PingYinUtil.getPingYin(lhs.getProvName());
			String s2 = PingYinUtil.getPingYin(rhs.getProvName());
			// A converted name of zhongqingshi is rewritten to chongqingshi on either side, so it
			// sorts among the C entries, in line with the 'c' title chinaSort assigns.
			if(s1.equals("zhongqingshi")){
				s1 = "chongqingshi";
			}
			if(s2.equals("zhongqingshi")){
				s2 = "chongqingshi";
			}
			// Orders by ordinary String comparison of the full pinyin, so for example anhuisheng
			// sorts before beijingshi.
			return s1.compareTo(s2);
		}
	}

}
