/*
 * Shows the car categories as an expandable list under a header image and opens their pages in
 * WebActivity. onCreate picks save_type from whether a user id is stored. setupViews then fetches
 * the categories from PackageManager, turns each into a tree node and hands the nodes to
 * TreeViewAdapter. Group and child clicks read back the same category list by position, so the
 * adapter groups and list must stay in the same order. A child click also passes the category's
 * pages, after CacheManager.collectState, as a parcelable list for WebActivity.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.android.manager.BitmapHelp;
import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.model.Category;
import com.android.model.MyParcelable;
import com.android.model.Page;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.view.ActionbarDir;
import com.android.view.expand.TreeViewAdapter;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title: CarClassActivity.java
 * @Description: 车型切换
 */

public class CarClassActivity extends Activity {
    private ArrayList<Category> list;
    private TreeViewAdapter adapter;
    CacheManager mCache;
    int userId;
    private ImageView image;
    int save_type;
    BitmapUtils bitmapUtils;
    private BtnMusicUtils btnMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expand);
        mCache = CacheManager.getInstance();
        btnMusic = new BtnMusicUtils(this);
        userId = mCache.getShare("userId", 0);
        // No stored user, or an id of 0 or below, gives save_type 1; a positive id gives 2. The
        // value is only used when a child is opened, as the argument to collectState.
        if (userId <= 0) {
            save_type = 1;
        } else {
            save_type = 2;
        }
        setupViews();
    }

    private void setupViews() {
        bitmapUtils = BitmapHelp.getBitmapUtils(getApplicationContext());
        // Both the loading and the failed placeholder are the carclass drawable, so the header
        // shows it until BaseConst.getClassImage() loads, or permanently if loading fails.
        bitmapUtils.configDefaultLoadingImage(R.drawable.carclass);//加载默认图
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.carclass); //加载失败的图
        ActionbarDir myActionbar = (ActionbarDir) findViewById(R.id.expand_actionbar);
        myActionbar.setTitleText(getResources().getString(R.string.car_class));
        myActionbar.getSearchbar().setRange("car-class");
        ExpandableListView expandlistview = (ExpandableListView) findViewById(R.id.expandlistview);
        adapter = new TreeViewAdapter(CarClassActivity.this, 0);
        PackageManager pm = PackageManager.getInstance();
        list = pm.getList_CarClass();
        image = new ImageView(this);
        // WRAP_CONTENT in both directions with zero padding lets the header take the loaded
        // image's own size.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(lp);
        image.setPadding(0, 0, 0, 0);
        bitmapUtils.display(image, BaseConst.getClassImage());
        // Nodes are appended to the adapter's own node list in category order, then passed back
        // through UpdateTreeNode.
        List<TreeViewAdapter.TreeNode> treeNode = adapter.GetTreeNode();
        for (Category category : list) {
            TreeViewAdapter.TreeNode node = new TreeViewAdapter.TreeNode();
            node.setParent(category);
            // Pages become children only when the category has a non-empty id; a category with an
            // empty id becomes a group with no children, which the group click handler opens
            // directly.
            if (!TextUtils.isEmpty(category.getId())) {
                for (Page page : category.getPage()) {
                    node.getChilds().add(page);
                }
            }
            treeNode.add(node);
        }
        adapter.UpdateTreeNode(treeNode);

        // The header is added before setAdapter, which older Android releases require for list
        // headers.
        expandlistview.addHeaderView(image);

        expandlistview.setAdapter(adapter);
        expandlistview
                .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent,
                                                View v, int groupPosition, long id) {

                        // A childless group with at least one page opens its first page in
                        // WebActivity; a childless group with no pages, or a group with children,
                        // does nothing here. Returning false keeps the list's default expand and
                        // collapse handling.
                        if (!adapter.GrouphasChild(groupPosition) && !((Category) adapter.getGroup(groupPosition)).getPage().isEmpty()) {
                            btnMusic.playMusic();
                            Intent intent = new Intent(CarClassActivity.this,
                                    WebActivity.class);
                            intent.putExtra("page", ((Category) adapter
                                    .getGroup(groupPosition)).getPage()
                                    .get(0));
                            intent.putExtra("ground", "carclass");
                            startActivity(intent);
                        }
                        return false;
                    }
                });
        expandlistview
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView l,
                                                View v, int groupPosition,
                                                int childPosition, long id) {
                        btnMusic.playMusic();
                        // For a category with pages A, B and C, tapping B sends B as "page" and
                        // all three pages, as collectState returns them, as "list"; both read list
                        // by groupPosition, which matches the node order built above.
                        ArrayList<MyParcelable> mlist = new ArrayList<MyParcelable>();
                        Intent intent = new Intent(CarClassActivity.this,
                                WebActivity.class);
                        // A new CacheManager is created here instead of using the shared instance,
                        // and is used only for collectState with save_type.
                        CacheManager mCollection = new CacheManager();
                        List<Page> pages = mCollection
                                .collectState(
                                        list.get(groupPosition)
                                                .getPage(), save_type);
                        for (Page page : pages) {
                            MyParcelable parcelable = new MyParcelable(page);
                            mlist.add(parcelable);
                        }

                        intent.putExtra("page", list
                                .get(groupPosition).getPage()
                                .get(childPosition));
                        intent.putParcelableArrayListExtra("list", mlist);
                        intent.putExtra("ground", "carclass");
                        startActivity(intent);
                        return false;
                    }
                });
    }
}
