/*
 * Lists 4S repair shops for one province, filters them by name as the user types, and opens a
 * shop's detail or a map of the located province's shops. On start, MapManager reports the located
 * province name to handler as what 0x10. Its cached Province gives the ID passed to request4S,
 * which posts the shop list request. Each failure and each non-empty response goes to
 * collect4sShop, which syncs the cache for nowProvId, fills the adapter and copies the shops into
 * list, the base for text filtering. The first province to yield shops also fills loction_list,
 * which the map button sends to MapActivity; a province picked in SearchCityActivity reloads the
 * list through request4S.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.InteractionManager;
import com.android.manager.MapManager;
import com.android.model.Car4sshop;
import com.android.model.Province;
import com.android.nmc.R;
import com.android.nmc.adapter.AutoListViewAdapter;
import com.android.nmc.base.BaseApp;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.view.MyDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维修店查询界面
 *
 */
public class ShopSearchActivity extends Activity implements OnClickListener {
	private EditText et_shop_search;
	private ListView lv_shop;
	private AutoListViewAdapter adapter;
	private TextView tv_province;
	private Context context;
	/**
	 * Unfiltered shops of the current province; the search filter reads from it, and an empty
	 * query shows it again.
	 */
	private ArrayList<Car4sshop> list;
	/**
	 * Buffer reused for name matches and cleared on each edit of the search box.
	 */
	private ArrayList<Car4sshop> instantList = new ArrayList<Car4sshop>();
	/**
	 * Shops of the first province that yields shops, sent to MapActivity; appended to only while
	 * isloction is true.
	 */
	private ArrayList<Car4sshop> loction_list = new ArrayList<Car4sshop>();
	private MapManager mm;
	/**
	 * Set to false once loction_list is first filled, so later province changes leave the map list
	 * as it is.
	 */
	private boolean isloction = true;
	private Handler handler;
	private CacheManager cacheManager = CacheManager.getInstance();
	private List<Car4sshop> shop_list = new ArrayList<Car4sshop>();
	private MyDialog mDialog;
	/**
	 * Set only from the location callback; while it is null the map button retries location
	 * instead of opening the map.
	 */
	private String loction_prov;
	private String province;
	/**
	 * Province ID of the most recent request4S call; collect4sShop uses it to read and replace
	 * cached shops.
	 */
	private String nowProvId;
	private BtnMusicUtils btnMusic;
	private int colors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		context = this;
		list = new ArrayList<Car4sshop>();

		shop_list = new ArrayList<Car4sshop>();
		mDialog = new MyDialog(this);
		// This loading dialog stays up until handler receives the located province or a shop
		// request finishes.
		mDialog.showLoadingdlg(getResources().getString(R.string.loading_Locate));
		
		colors = CacheManager.getInstance().getShare("color", 0);
		btnMusic = new BtnMusicUtils(this);
		setUpView();
	}

	public void setUpView() {
		mm = MapManager.getInstance();
		et_shop_search = (EditText) findViewById(R.id.et_shop_search);
		lv_shop = (ListView) findViewById(R.id.lv_shop);
		tv_province = (TextView) findViewById(R.id.tv_privince);
		tv_province.setOnClickListener(this);
		// The down arrow is tinted by the theme color read in onCreate; any other value keeps the
		// layout's drawable.
		if(colors == BaseConst.COLOR_BLUE){
			tv_province.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.icon_down_blue_choose, 0);
		}else if(colors == BaseConst.COLOR_GOLD){
			tv_province.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.icon_down_gold_choose, 0);
		}else if(colors == BaseConst.COLOR_RED){
			tv_province.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.icon_down_red_choose, 0);
		}
		ImageButton ibtn_shop_tranlate = (ImageButton) findViewById(R.id.ibtn_shop_tranlate);
		ibtn_shop_tranlate.setOnClickListener(this);

		adapter = new AutoListViewAdapter();
		lv_shop.setAdapter(adapter);
		et_shop_search.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// 获取焦点
				if (hasFocus) {
					InputMethodManager inputManager = (InputMethodManager) et_shop_search
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(et_shop_search, 0);
					// The hint is cleared while the box has focus and restored when focus leaves
					// it.
					et_shop_search.setHint("");
				} else {
					et_shop_search.setHint(getResources().getString(R.string.input_code_address));
				}
			}
		});

		et_shop_search.addTextChangedListener(new TextWatcher() {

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
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				if (s.length() >= 1) {
					instantList.clear();

					String str = et_shop_search.getText().toString();
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getName().contains(str)) {
							instantList.add(list.get(i));
						}
					}
					instantList.size();

					adapter.setShopList(instantList);
					adapter.notifyDataSetChanged();
				}else{
					adapter.setShopList(list);
					adapter.notifyDataSetChanged();
				}

			}
		});
		lv_shop.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				btnMusic.playMusic();
				Intent intent = new Intent(BaseApp.getAppContext(),MaintenanceShopActivity.class);
				Car4sshop oneshop = (Car4sshop) adapter.getItem(position);
				intent.putExtra("car4sshop", oneshop);
				intent.putExtra("province", tv_province.getText().toString());
				startActivity(intent);
			}
		});
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 0x10 is the only message code handled; msg.obj carries the province name.
				if (msg.what == 0x10) {
					mDialog.dismissLoadingdlg();
					province = (String) msg.obj;
					tv_province.setText(province);
					loction_prov = province;
					//根据省份名称获取省份ID
					Province mProvince = cacheManager.queryByProvince(province);
					if (mProvince != null) {
						request4S(mProvince.getProvId());
						String provinceLoc = getResources().getString(R.string.locate_pro);
						Toast.makeText(ShopSearchActivity.this, provinceLoc+province, Toast.LENGTH_SHORT).show();
					} else {
						mDialog.dismissLoadingdlg();
						if(TextUtils.isEmpty(province)){
							tv_province.setText("定位中");
						}
						Toast.makeText(ShopSearchActivity.this, getResources().getString(R.string.unable_to_locate),Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		// Called last, after handler exists, so the location result has a handler to reach.
		mm.getProvince(handler);
	}

	@Override
	public void onClick(View v) {
		btnMusic.playMusic();
		switch (v.getId()) {
		case R.id.tv_privince:
			// Request code 0 is the one onActivityResult checks.
			startActivityForResult(new Intent(this, SearchCityActivity.class),0);
			break;
		case R.id.ibtn_shop_tranlate:
			// When no location has arrived yet, this retries; the result again goes through
			// handler, which loads the shops of the located province.
			if (loction_prov == null) {
				mm.getProvince(handler);
			} else {
				Intent intent = new Intent(BaseApp.getAppContext(),MapActivity.class);
				// putParcelableArrayListExtra needs Parcelable elements, so Car4sshop must
				// implement Parcelable for this call to compile.
				intent.putParcelableArrayListExtra("shopList", loction_list);
				intent.putExtra("province", loction_prov);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// A missing province or empty name resets the label to the locating text and
				// leaves the current shop list shown.
				Province mp = (Province) data.getSerializableExtra("province");
				if (mp != null && !TextUtils.isEmpty(mp.getProvName())) {
					tv_province.setText(mp.getProvName());
					request4S(mp.getProvId());
				} else {
					tv_province.setText("定位中");
				}

			}
		}
	}

	@Override
	protected void onDestroy() {
		mm.destroy();
		super.onDestroy();
	}

	/**
	 * Chooses between server shops and cached shops for nowProvId. With a non-empty server list,
	 * the cache is replaced unless it has the same count and the server list contains every cached
	 * shop (by Car4sshop's equals): 5 server vs 4 cached replaces, 5 vs 5 all contained keeps. The
	 * server list is then shown and copied into list.
	 */
	private void collect4sShop(List<Car4sshop> shop_list) {
		List<Car4sshop> loc_shop = cacheManager.queryCarShopByproID(nowProvId);
		if (shop_list != null && shop_list.size() > 0) {

			if (loc_shop != null && loc_shop.size() > 0) {
				if (shop_list.size() == loc_shop.size()) {
					// 判断两个比较是否相同，不相同删除同个城市数据，重新加载
					if (!shop_list.containsAll(loc_shop)) {
						cacheManager.delCarShopByprovID(nowProvId);
						cacheManager.savelistInSd(shop_list);
					}

				} else {
					cacheManager.delCarShopByprovID(nowProvId);
					cacheManager.savelistInSd(shop_list);
				}

			} else {
				cacheManager.delCarShopByprovID(nowProvId);
				cacheManager.savelistInSd(shop_list);
			}
			adapter.setShopList(shop_list);
			adapter.notifyDataSetChanged();
			list.clear();
			list.addAll(shop_list);

			// 获取定位到的城市的list集合
			if (isloction) {
				loction_list.addAll(list);
				isloction = false;
			}
		} else {
			// With no server shops, the cached ones are shown. list, the base for search
			// filtering, holds them too (none when the cache is empty).
			list.clear();
			if (loc_shop != null && loc_shop.size() > 0) {
				list.addAll(loc_shop);
				// 获取定位到的城市的list集合
				if (isloction) {
					loction_list.addAll(list);
					isloction = false;
				}

			}
			// The adapter always receives a list, empty rather than null when nothing is cached.
			if (loc_shop == null) {
				loc_shop=new ArrayList<Car4sshop>();
			}
			adapter.setShopList(loc_shop);
			adapter.notifyDataSetChanged();

		}
	}

	private void request4S(String provId) {
		JSONObject json = new JSONObject();
		try {
			json.put("provId", provId);
			// The key is a literal, so put does not throw here, and nowProvId is set on every
			// call.
			nowProvId = provId;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		InteractionManager
				.getInstance()
				.request(
						"http://203.0.113.5:8201/cms-web/api/car/4sshop/list",
						json, new RequestCallBack<String>() {
							@Override
							public void onStart() {
								super.onStart();
								// The dialog shown here is closed in both onFailure and onSuccess.
								mDialog.showLoadingdlg(getResources().getString(R.string.loading));
							}

							@Override
							public void onFailure(HttpException error,String msg) {
								mDialog.dismissLoadingdlg();
								Toast.makeText(ShopSearchActivity.this, "获取4S店失败！", Toast.LENGTH_LONG).show();
								// No server shops for nowProvId: this shows its cached shops.
								collect4sShop(null);
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								String result = responseInfo.result;
								mDialog.dismissLoadingdlg();
								if (!TextUtils.isEmpty(result)) {
									// "000000" is the success code. Any other code shows the
									// server memo and the cached shops of nowProvId.
									if (JsonUtil.getRespCode(result).equals(
											"000000")) {
										// Each shop's id is copied into its shopId before the list
										// is cached and shown.
										shop_list = JsonUtil.getJsonList(result,"car4sshopList", Car4sshop.class);
										
										for(int j=0;j<shop_list.size();j++){
											Car4sshop mShop=shop_list.get(j);
											mShop.setShopId(mShop.getId());
											shop_list.set(j, mShop);
										}
									} else {
										Toast.makeText(ShopSearchActivity.this,JsonUtil.getMemo(result), Toast.LENGTH_LONG).show();
										shop_list = new ArrayList<Car4sshop>();
									}
									// An empty result string skips this call, so the dialog closes
									// but the shown list stays as it was.
									collect4sShop(shop_list);
								}
							}
						});
	}
}
