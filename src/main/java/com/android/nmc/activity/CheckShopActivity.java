/*
 * Searches a list of 4S shops passed in by the caller and opens the chosen one in
 * MaintenanceShopActivity. initData loads the shops from the "shoplist" extra and the search
 * history from the comma-separated "history_record" preference; setUpView binds a ShopNameAdapter
 * to instantList. While the search field is empty the list shows history; typing filters shop
 * names by substring and keeps search_list in step, so a row position maps to its shop. Pressing
 * the keyboard action stores the typed text in the history, which keeps at most ten entries.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.model.Car4sshop;
import com.android.nmc.R;
import com.android.nmc.adapter.ShopNameAdapter;
import com.android.nmc.base.BaseApp;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.utils.PingYinUtil;

import java.util.ArrayList;

/**
 * 查询店铺
 */
public class CheckShopActivity extends Activity {
    EditText et_check_shop;
    ListView lv_check_shop;
    /**
     * Replaced in initData by the list from the intent; it holds every shop the search can match.
     */
    private ArrayList<Car4sshop> list = new ArrayList<Car4sshop>();    //所有店铺列表
    private ArrayList<String> historyList = new ArrayList<String>();  //历史记录
    private ArrayList<String> instantList = new ArrayList<String>();  //联想列表
    /**
     * Receives each shop name's pinyin, in the same order as list.
     */
    private ArrayList<String> letterList = new ArrayList<String>();  //拼音列表
    /**
     * Filled together with instantList during filtering, so index i in both refers to the same
     * shop.
     */
    private ArrayList<Car4sshop> search_list = new ArrayList<Car4sshop>(); //搜索到的列表
    /**
     * When non-empty, used as the filter keyword in place of the typed text.
     */
    private String searchname;
    private String keyword = null;
    private CacheManager cacheManager;
    private ShopNameAdapter adapter;
    private BtnMusicUtils btnMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_shop);
        btnMusic = new BtnMusicUtils(this);
        initData();
        setUpView();
    }

    /**
     * 获取缓存数据
     */
    public void initData() {
        // Expects the caller to supply "shoplist", since its size is read directly below.
        list = getIntent().getParcelableArrayListExtra("shoplist");
        for (int i = 0; i < list.size(); i++) {
            letterList.add(PingYinUtil.getPingYin(list.get(i).getName()));
        }
        cacheManager = CacheManager.getInstance();
        // Stored entries are joined by commas; empty pieces, such as the one before a leading
        // comma, are skipped.
        String[] hisArrays = cacheManager.getShare("history_record", "")
                .split(",");
        for (int i = 0; i < hisArrays.length; i++) {
            if (!hisArrays[i].equals("")) {
                historyList.add(hisArrays[i]);
            }
        }
        // The list starts out showing history, which matches the empty search field.
        instantList.addAll(historyList);
    }

    /**
     * 初始化控件
     */
    public void setUpView() {
        et_check_shop = (EditText) findViewById(R.id.et_check_search);
        lv_check_shop = (ListView) findViewById(R.id.lv_check_shop);
        adapter = new ShopNameAdapter(instantList, CheckShopActivity.this);
        lv_check_shop.setAdapter(adapter);
        et_check_shop.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et_check_shop.setHint("");
                } else {
                    et_check_shop.setHint(getResources().getString(R.string.input_code_address));
                }
            }
        });
        et_check_shop.addTextChangedListener(new TextWatcher() {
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
                // Any non-empty text rebuilds both lists from scratch; matching is a
                // case-sensitive substring test on the shop name, so "Auto" matches "Best Auto
                // Center" but "auto" does not.
                if (s.length() >= 1) {
                    instantList.clear();
                    search_list.clear();

                    // 处理
                    if (!TextUtils.isEmpty(searchname)) {
                        keyword = searchname;
                        // 根据关键字找到相应的店铺list
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getName()
                                    .contains(keyword)) {
                                instantList.add(list.get(i)
                                        .getName());
                                search_list.add(list.get(i));
                            }
                        }
                    } else {
                        keyword = et_check_shop.getText().toString();
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getName()
                                    .contains(keyword)) {
                                instantList.add(list.get(i)
                                        .getName());
                                search_list.add(list.get(i));
                            }

                        }
                    }
                    instantList.size();
                    // updateList hands the refreshed list to the adapter before the redraw is
                    // requested.
                    adapter.updateList(instantList);

                    adapter.notifyDataSetChanged();
                } else {

                    // 为空时显示历史记录
                    instantList.clear();
                    // Clearing the field restores the history rows; clicks with an empty field
                    // read instantList, not search_list.
                    instantList.addAll(historyList);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        et_check_shop.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Returning false after saving lets the editor action keep its default behaviour.
                save();

                return false;
            }
        });

        et_check_shop.setText(searchname);
        lv_check_shop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                btnMusic.playMusic();
                // With an empty field the rows are history entries, so a tap copies the entry into
                // the field, which triggers afterTextChanged and shows the matching shops. With
                // text present the rows are matches, and the same position picks the shop from
                // search_list.
                if (et_check_shop.getText().toString().equals("")) {
                    et_check_shop.setText(instantList.get(position));
                } else {
                    // 跳转至预约保养页面
                    Intent intent = new Intent(BaseApp.getAppContext(),
                            MaintenanceShopActivity.class);
                    intent.putExtra("4sshop", search_list.get(position));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 存储历史搜索，缓存十个
     */
    private void save() {
        // Empty text is ignored, and text that already appears in the stored history is not added
        // again.
        String text = et_check_shop.getText().toString();
        if (!text.equals("")) {
            String save_Str = cacheManager.getShare(
                    "history_record", "");
            String[] hisArrays = save_Str.split(",");
            for (int i = 0; i < hisArrays.length; i++) {
                if (hisArrays[i].equals(text)) {
                    return;
                }
            }
            // For a stored value of "a,b", saving "c" gives "a,b,c"; starting from an empty store
            // the result is ",c", whose empty first piece initData skips.
            StringBuilder sb = new StringBuilder(save_Str);
            sb.append("," + text);
            int hisLength = hisArrays.length;
            // Once the stored string already splits into ten or more pieces, everything up to and
            // including the first comma is removed, dropping the oldest entry as the new one is
            // appended.
            if (hisLength >= 10) {
                int first = sb.indexOf(",");
                sb.delete(0, first + 1);
            }
            cacheManager.putShare("history_record", sb.toString());
            historyList.add(text);
            // The in-memory list is trimmed the same way, removing its oldest entry once it
            // exceeds ten.
            if (historyList.size() > 10) {
                historyList.remove(0);
            }
        }
    }

}
