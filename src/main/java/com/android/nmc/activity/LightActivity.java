/*
 * Lists the pages of the first emergency package in a grid, all with the same light icon, and
 * opens the chosen page in LightWebActivity. The pages' favourite state is refreshed through
 * CacheManager.collectState, with a save type that depends on whether a user id is stored. This
 * refresh happens once on load and again before each page opens, so the page handed over carries
 * the current state.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.model.Page;
import com.android.nmc.R;
import com.android.nmc.adapter.GridViewAdapter;
import com.android.nmc.utils.BtnMusicUtils;

import java.util.ArrayList;

public class LightActivity extends Activity {
    private CacheManager cm;
    int userId;
    /**
     * Passed to collectState: 1 when the stored userId is 0 or less, otherwise 2.
     */
    int save_type;

    private ArrayList<Page> list_page = new ArrayList<Page>();
    private ArrayList<String> title = new ArrayList<String>();
    private ArrayList<Drawable> icon = new ArrayList<Drawable>();
	private BtnMusicUtils btnMusic;
	 @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);
        btnMusic = new BtnMusicUtils(this);
        cm = CacheManager.getInstance();
        userId = cm.getShare("userId", 0);
        if (userId <= 0) {
            save_type = 1;
        } else {
            save_type = 2;
        }
        initData();
 
        setUpView();
    }
    public void initData() {
        Drawable drawable = getResources().getDrawable(R.drawable.light);
        // With no emergency package, the lists stay empty and setUpView sets no adapter.
        if (PackageManager.getInstance().getList_Emergency().size() >= 1) {
            list_page = PackageManager.getInstance().getList_Emergency().get(0).getPage();
            for (int i = 0; i < list_page.size(); i++) {
                title.add(list_page.get(i).getResource_name());
                icon.add(drawable);
            }
            cm.collectState(list_page, save_type);
        }
    }
    public void setUpView() {
        GridView gridView = (GridView) findViewById(R.id.gridView_light);
        if (title != null && icon.size() > 0) {
            GridViewAdapter adapter = new GridViewAdapter(title, icon);
            gridView.setAdapter(adapter);
        }
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	btnMusic.playMusic();
                //跟新收藏状态
            	 cm.collectState(list_page, save_type);
                Intent intent = new Intent(LightActivity.this, LightWebActivity.class);
                // The page is stored under the key "61" and must be serializable, because
                // LightWebActivity reads it with getSerializableExtra. "emergency" becomes the
                // ground of any favourite saved there.
                intent.putExtra("61", list_page.get(position));
                intent.putExtra("ground", "emergency");
                startActivity(intent);
            }
        });
    }
}
