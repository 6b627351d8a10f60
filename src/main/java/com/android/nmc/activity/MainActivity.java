/*
 * Home screen with a rotating banner, a slide menu, a search bar and feature tiles, themed by a
 * color value read from CacheManager's shared settings. onCreate registers a broadcast receiver,
 * loads (or first seeds) one UserAction usage counter per feature, builds the views and checks the
 * login state. onResume runs every time the screen returns: it re-reads the theme, whether a
 * package is chosen and the menu flag, and may sync collections. Tile taps raise the matching
 * counter in memory only. onDestroy writes all counters back, asks UpdataManager to upload them
 * and unregisters the receiver.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.manager.UpdataManager;
import com.android.model.UserAction;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.view.NmcSlideMenu;
import com.android.nmc.view.Searchbar;
import com.android.nmc.view.ShowView;
import com.lidroid.xutils.BitmapUtils;
import com.qualcomm.vuforia.samples230.VuforiaSamples.app.ImageTargets.ImageTargets;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements View.OnClickListener {
    private NmcSlideMenu menu;
    public ImageView iv_quick, iv_repair, iv_user, iv_video, iv_class, iv_emergency, iv_update_dot;
    public static MainActivity mainInstance = new MainActivity();
    public ImageView iv_right_icon, iv_right_icon1, iv_right_icon2, iv_right_icon3, iv_right_icon4, iv_right_icon5;
    private Searchbar searchbar;
    /**
     * Holds the banner drawables. changeWallpaper uses it only as a guard that the banner was
     * filled.
     */
    private ArrayList<Integer> list;
    /**
     * The theme value that was last applied. changeColor compares the stored value against it so
     * the icons are only redrawn when the theme really changes.
     */
    private int color;
    private ShowView showview;
    private CacheManager cm;
    private UpdataManager um;
    /**
     * One usage counter per feature, each keyed by the column id given in actionInit. They are
     * raised in onClick and written back to the cache only in onDestroy, so counts from a session
     * that is killed before onDestroy are lost.
     */
    private UserAction ua_class = null;
    private UserAction ua_quick = null;
    private UserAction ua_maintain = null;
    private UserAction ua_manual = null;
    private UserAction ua_video = null;
    private UserAction ua_emergency = null;
    private UserAction ua_Ar = null;
    private BitmapUtils mbitmapUtils;
    private MyReceiver myReceiver;
    private BtnMusicUtils btnMusic;
    /**
     * True during the two seconds after the first back press, when a second press closes the
     * screen.
     */
    private boolean isExit = false;
    /**
     * Starts true so the first onResume after onCreate skips the collection sync, since checklogin
     * has just run in onCreate. onResume clears it after that skip, and onActivityResult sets it
     * again.
     */
    private boolean loginFlag = true;
    /**
     * Set again on every onResume from the stored "current_package" value. It gates every tile
     * except emergency.
     */
    boolean hasPackage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.e("MainActivity", "onCreate");
        cm = CacheManager.getInstance();
        um = new UpdataManager(getApplicationContext());
        um.requestImage();
        btnMusic = new BtnMusicUtils(this);
        myReceiver = new MyReceiver();
        IntentFilter intentfilter = new IntentFilter("com.mainActivity");
        // This receiver is unregistered in onDestroy, and the two calls must stay paired.
        registerReceiver(myReceiver, intentfilter);

        mbitmapUtils = new BitmapUtils(this);
        // The same drawable is shown while a wallpaper image loads and when it fails, for the
        // banner page changed in changeWallpaper.
        mbitmapUtils.configDefaultLoadingImage(R.drawable.car);
        mbitmapUtils.configDefaultLoadFailedImage(R.drawable.car);

        // initData must come before setupViews, because the click handlers and onDestroy read the
        // ua_* fields it fills.
        initData();
        setupViews();
        checklogin();
    }

    private void initData() {
        // On first run this seeds seven zero counters into the cache. The queries below then
        // reassign every field to the record that queryUserAction returns, so later changes and
        // the updataList call in onDestroy work on those objects.
        actionInit();
        ua_class = cm.queryUserAction("NMC005");
        ua_emergency = cm.queryUserAction("NMC006");
        ua_maintain = cm.queryUserAction("NMC002");
        ua_quick = cm.queryUserAction("NMC001");
        ua_video = cm.queryUserAction("NMC004");
        ua_manual = cm.queryUserAction("NMC003");
        ua_Ar = cm.queryUserAction("NMC_AR");
    }

    private void actionInit() {
        List<UserAction> mlist = cm.queryList(UserAction.class);
        // Seeding happens only when the cache holds no UserAction rows at all. If some rows exist
        // but one id is missing, nothing is added for that id.
        if (mlist == null || mlist.size() <= 0) {
            // 用户行为初始化
            ua_class = new UserAction();
            ua_class.setAppColumnId("NMC005");
            ua_class.setAppColumnName("carclass");
            ua_class.setCount(0);

            ua_emergency = new UserAction();
            ua_emergency.setAppColumnId("NMC006");
            ua_emergency.setAppColumnName("emergency");
            ua_emergency.setCount(0);

            ua_maintain = new UserAction();
            ua_maintain.setAppColumnId("NMC002");
            ua_maintain.setAppColumnName("maintain");
            ua_maintain.setCount(0);

            ua_quick = new UserAction();
            ua_quick.setAppColumnId("NMC001");
            ua_quick.setAppColumnName("quick");
            ua_quick.setCount(0);

            ua_video = new UserAction();
            ua_video.setAppColumnId("NMC004");
            ua_video.setAppColumnName("video");
            ua_video.setCount(0);

            ua_manual = new UserAction();
            ua_manual.setAppColumnId("NMC003");
            ua_manual.setAppColumnName("manual");
            ua_manual.setCount(0);

            ua_Ar = new UserAction();
            ua_Ar.setAppColumnId("NMC_AR");
            ua_Ar.setAppColumnName("AR");
            ua_Ar.setCount(0);

            List<UserAction> action_list = new ArrayList<UserAction>();
            action_list.add(ua_class);
            action_list.add(ua_emergency);
            action_list.add(ua_maintain);
            action_list.add(ua_manual);
            action_list.add(ua_quick);
            action_list.add(ua_video);
            action_list.add(ua_Ar);

            cm.saveList(action_list);
        }
    }

    private void setupViews() {
        showview = (ShowView) findViewById(R.id.showview);
        showview.setIndicator(R.drawable.dot_unselect, R.drawable.dot_selected);
        list = new ArrayList<Integer>();
        // Three banner pages. changeWallpaper later replaces the image on page 0.
        list.add(R.drawable.adv1);
        list.add(R.drawable.adv1);
        list.add(R.drawable.carclass);
        showview.setEasyData(list);
        showview.startShow();
        setupSlideMenu();
        searchbar = (Searchbar) findViewById(R.id.searchbar);
        findViewById(R.id.quick_layout).setOnClickListener(this);
        findViewById(R.id.mainten_layout).setOnClickListener(this);
        findViewById(R.id.user_layout).setOnClickListener(this);
        findViewById(R.id.video_layout).setOnClickListener(this);
        findViewById(R.id.class_layout).setOnClickListener(this);
        findViewById(R.id.emergency_layout).setOnClickListener(this);
        findViewById(R.id.iv_left).setOnClickListener(this);
        findViewById(R.id.iv_right).setOnClickListener(this);
        findViewById(R.id.iv_search).setOnClickListener(this);
        findViewById(R.id.iv_ar).setOnClickListener(this);

        iv_quick = (ImageView) findViewById(R.id.iv_quick);
        iv_repair = (ImageView) findViewById(R.id.iv_repair);
        iv_user = (ImageView) findViewById(R.id.iv_user);
        iv_video = (ImageView) findViewById(R.id.iv_video);
        iv_class = (ImageView) findViewById(R.id.iv_class);
        iv_emergency = (ImageView) findViewById(R.id.iv_emergency);
        iv_update_dot = (ImageView) findViewById(R.id.iv_update_dot);


        iv_right_icon = (ImageView) findViewById(R.id.iv_right_icon);
        iv_right_icon1 = (ImageView) findViewById(R.id.iv_right_icon1);
        iv_right_icon2 = (ImageView) findViewById(R.id.iv_right_icon2);
        iv_right_icon3 = (ImageView) findViewById(R.id.iv_right_icon3);
        iv_right_icon4 = (ImageView) findViewById(R.id.iv_right_icon4);
        iv_right_icon5 = (ImageView) findViewById(R.id.iv_right_icon5);

        // The color defaults to 0 when none is stored. If the stored value equals none of
        // BaseConst's three colors, setColor changes nothing and the layout's own images stay.
        color = CacheManager.getInstance().getShare("color", 0);
        setColor();
    }

    private void setupSlideMenu() {
        menu = new NmcSlideMenu(this);
        ImageView iv_menu = (ImageView) findViewById(R.id.iv_menu);
        iv_menu.setOnClickListener(this);
        // The slide menu gets the new-message data once here. changeColor and MyReceiver refresh
        // it later.
        menu.msgUpdate(CacheManager.getInstance().queryNewMsg());
    }

    @Override
    public void onClick(View view) {
        // The click sound plays for every click, including taps that a missing package makes do
        // nothing.
        btnMusic.playMusic();
        switch (view.getId()) {
            case R.id.iv_menu:
                menu.toggle();
                break;
            case R.id.iv_left:
                int currentIndex = showview.getViewPager().getCurrentItem();
                // The left arrow never moves below page 0. The right arrow passes nowIndex + 1
                // without checking any bound here.
                if (currentIndex != 0)
                    showview.getViewPager().setCurrentItem(currentIndex - 1);
                break;
            case R.id.iv_right:
                int nowIndex = showview.getViewPager().getCurrentItem();
                showview.getViewPager().getChildCount();
                showview.getViewPager().setCurrentItem(nowIndex + 1);
                break;
            case R.id.iv_search:
                // The search icon toggles the bar: when it is hidden, the bar is reset and shown;
                // otherwise finishSearchbar is called.
                if (searchbar.getVisibility() == View.GONE) {
                    searchbar.reset();
                    searchbar.setVisibility(View.VISIBLE);
                } else
                    searchbar.finishSearchbar();
                break;
            case R.id.iv_ar:
                // Only the AR button tells the user why nothing happens. The other package-gated
                // tiles silently ignore the tap when hasPackage is false.
                if (hasPackage) {
                    ua_Ar.setCount(ua_Ar.getCount() + 1);
                    startActivity(new Intent(this, ImageTargets.class));
                } else {
                    Toast.makeText(getApplicationContext(), "请先下载车型包！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.quick_layout:
                if (hasPackage) {
                    // A counter is raised only when its activity is actually started, so ignored
                    // taps are not counted.
                    ua_quick.setCount(ua_quick.getCount() + 1);
                    startActivity(new Intent(this, QuickActivity.class));
                }
                break;
            case R.id.mainten_layout:
                if (hasPackage) {
                    ua_maintain.setCount(ua_maintain.getCount() + 1);
                    startActivity(new Intent(this, MaintenanceActivity.class));
                }
                break;
            case R.id.user_layout:
                if (hasPackage) {
                    ua_manual.setCount(ua_manual.getCount() + 1);
                    startActivity(new Intent(this, UserManualActivity.class));
                }
                break;
            case R.id.video_layout:
                if (hasPackage) {
                    ua_video.setCount(ua_video.getCount() + 1);
                    startActivity(new Intent(this, VideoActivity.class));
                }
                break;
            case R.id.class_layout:
                if (hasPackage) {
                    ua_class.setCount(ua_class.getCount() + 1);
                    startActivity(new Intent(this, CarClassActivity.class));
                }
                break;
            case R.id.emergency_layout:
                // Emergency is the one tile not gated by hasPackage, so it opens and is counted
                // even when no package is chosen.
                ua_emergency.setCount(ua_emergency.getCount() + 1);
                startActivity(new Intent(this, EmergencyServiceActivity.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        menu.setTitle();
        changeColor();
        String packageName = cm.getShare("current_package", null);
        // A package counts as present only when the stored name is non-empty and not the literal
        // string "null". Otherwise the arrow icons are switched to icon09.
        if (!TextUtils.isEmpty(packageName) && !"null".equals(packageName)) {
            hasPackage = true;
        } else {
            hasPackage = false;
            iv_right_icon.setImageResource(R.drawable.icon09);
            iv_right_icon1.setImageResource(R.drawable.icon09);
            iv_right_icon2.setImageResource(R.drawable.icon09);
            iv_right_icon3.setImageResource(R.drawable.icon09);
            iv_right_icon4.setImageResource(R.drawable.icon09);
        }
        BaseConst.setDownPackage(null, null);
        // First resume after onCreate: loginFlag is true, so the sync is skipped and the flag is
        // cleared. Any later resume calls syncCollection, whose handler may run checklogin again.
        // After a result that carries data, the next resume skips the sync once.
        if (!loginFlag) {
            um.syncCollection(sysColHandler);
        } else
            loginFlag = false;
        // When BaseConst's menu flag is set, the arrows are re-themed, the slide menu is closed to
        // the content, and the flag is cleared so this happens only once per flag.
        if (BaseConst.getNmcMenueState()) {
            setRightIcon();
            menu.showContent();
            BaseConst.setNmcMenueState(false);
        }
        changeWallpaper();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with non-null data, whatever the request code, makes the next onResume skip
        // the collection sync.
        if (data != null)
            loginFlag = true;
    }

    Handler sysColHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what equal to 3 trigger a login check. All other messages are
            // ignored.
            if (msg.what == 3) {
                checklogin();
            }
        }
    };

    private void checklogin() {
        String _userName = cm.getShare("username", null);
        int userId = cm.getShare("userId", 0);
        // A login is demanded when a username is stored but no positive userId is. For example,
        // username "x" with userId 0 shows a toast and opens LoginActivity with request code 1,
        // while no stored username does nothing.
        if (!TextUtils.isEmpty(_userName) && !"null".equals(_userName) && userId <= 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.userAccout_failure),
                    Toast.LENGTH_SHORT).show();
            startActivityForResult(new Intent(this, LoginActivity.class), 1);
        }
    }

    private void setRightIcon() {
        // Redraws only the arrow icons in the current theme, undoing icon09 from onResume. A color
        // matching none of the three constants leaves them unchanged.
        if (color == BaseConst.COLOR_BLUE) {
            iv_right_icon.setImageResource(R.drawable.icon_right_blue);
            iv_right_icon1.setImageResource(R.drawable.icon_right_blue);
            iv_right_icon2.setImageResource(R.drawable.icon_right_blue);
            iv_right_icon3.setImageResource(R.drawable.icon_right_blue);
            iv_right_icon4.setImageResource(R.drawable.icon_right_blue);
        } else if (color == BaseConst.COLOR_GOLD) {
            iv_right_icon.setImageResource(R.drawable.icon_right_gold);
            iv_right_icon1.setImageResource(R.drawable.icon_right_gold);
            iv_right_icon2.setImageResource(R.drawable.icon_right_gold);
            iv_right_icon3.setImageResource(R.drawable.icon_right_gold);
            iv_right_icon4.setImageResource(R.drawable.icon_right_gold);
        } else if (color == BaseConst.COLOR_RED) {
            iv_right_icon.setImageResource(R.drawable.icon_right_red);
            iv_right_icon1.setImageResource(R.drawable.icon_right_red);
            iv_right_icon2.setImageResource(R.drawable.icon_right_red);
            iv_right_icon3.setImageResource(R.drawable.icon_right_red);
            iv_right_icon4.setImageResource(R.drawable.icon_right_red);
        }
    }

    private void setColor() {
        // Applies the full theme: feature icons, every arrow icon and the update dot. The red
        // branch uses the drawables without a color suffix.
        if (color == BaseConst.COLOR_BLUE) {
            iv_quick.setImageResource(R.drawable.icon_quick_blue_choose);
            iv_repair.setImageResource(R.drawable.icon_repair_blue_choose);
            iv_user.setImageResource(R.drawable.icon_manual_blue_choose);
            iv_video.setImageResource(R.drawable.icon_video_blue_choose);
            iv_class.setImageResource(R.drawable.icon_class_blue_choose);
            iv_emergency.setImageResource(R.drawable.icon_emergency_blue_choose);

            iv_right_icon.setImageResource(R.drawable.icon_right_blue);
            iv_right_icon1.setImageResource(R.drawable.icon_right_blue);
            iv_right_icon2.setImageResource(R.drawable.icon_right_blue);
            iv_right_icon3.setImageResource(R.drawable.icon_right_blue);
            iv_right_icon4.setImageResource(R.drawable.icon_right_blue);
            iv_right_icon5.setImageResource(R.drawable.icon_right_blue);
            iv_update_dot.setImageResource(R.drawable.icon_update_blue);
        } else if (color == BaseConst.COLOR_GOLD) {
            iv_quick.setImageResource(R.drawable.icon_quick_gold_choose);
            iv_repair.setImageResource(R.drawable.icon_repair_gold_choose);
            iv_user.setImageResource(R.drawable.icon_manual_gold_choose);
            iv_video.setImageResource(R.drawable.icon_video_gold_choose);
            iv_class.setImageResource(R.drawable.icon_class_gold_choose);
            iv_emergency.setImageResource(R.drawable.icon_emergency_gold_choose);

            iv_right_icon.setImageResource(R.drawable.icon_right_gold);
            iv_right_icon1.setImageResource(R.drawable.icon_right_gold);
            iv_right_icon2.setImageResource(R.drawable.icon_right_gold);
            iv_right_icon3.setImageResource(R.drawable.icon_right_gold);
            iv_right_icon4.setImageResource(R.drawable.icon_right_gold);
            iv_right_icon5.setImageResource(R.drawable.icon_right_gold);
            iv_update_dot.setImageResource(R.drawable.icon_update_gold);
        } else if (color == BaseConst.COLOR_RED) {
            iv_quick.setImageResource(R.drawable.icon_quick_choose);
            iv_repair.setImageResource(R.drawable.icon_repair_choose);
            iv_user.setImageResource(R.drawable.icon_manual_choose);
            iv_video.setImageResource(R.drawable.icon_video_choose);
            iv_class.setImageResource(R.drawable.icon_class_choose);
            iv_emergency.setImageResource(R.drawable.icon_emergency_choose);

            iv_right_icon.setImageResource(R.drawable.icon_right_red);
            iv_right_icon1.setImageResource(R.drawable.icon_right_red);
            iv_right_icon2.setImageResource(R.drawable.icon_right_red);
            iv_right_icon3.setImageResource(R.drawable.icon_right_red);
            iv_right_icon4.setImageResource(R.drawable.icon_right_red);
            iv_right_icon5.setImageResource(R.drawable.icon_right_red);
            iv_update_dot.setImageResource(R.drawable.icon_update);
        }
    }

    private void changeColor() {
        // The local value shadows the field. Redrawing happens only when the stored color differs
        // from the applied one, and the menu's message data is refreshed at the same time.
        int color = CacheManager.getInstance().getShare("color", 0);
        if (color != this.color) {
            this.color = color;
            setColor();
            menu.msgUpdate(CacheManager.getInstance().queryNewMsg());
        }
    }

    private void changeWallpaper() {
        // The image on page 0 is replaced by the URL stored under "iv_choose", but only when the
        // pager's adapter is a ShowView.MyAdapter. updataHotImage is then called on that adapter.
        if (list != null && list.size() > 0) {
            String wallpaperUrl = CacheManager.getInstance().getShare("iv_choose", "");
            PagerAdapter adapter = showview.getViewPager().getAdapter();
            if (adapter instanceof ShowView.MyAdapter) {
                ImageView iv = ((ShowView.MyAdapter) adapter).getImageViewList().get(0);
                mbitmapUtils.display(iv, wallpaperUrl);
                ((ShowView.MyAdapter) adapter).updataHotImage();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Collects the same seven counters that actionInit seeds and writes only their "count"
        // column back, then calls uploadAction.
        List<UserAction> action_list = new ArrayList<UserAction>();
        action_list.add(ua_class);
        action_list.add(ua_emergency);
        action_list.add(ua_maintain);
        action_list.add(ua_manual);
        action_list.add(ua_quick);
        action_list.add(ua_video);
        action_list.add(ua_Ar);
        cm.updataList(action_list, "count");
        um.uploadAction();
        // Unregistering here matches the registerReceiver call in onCreate.
        unregisterReceiver(myReceiver);
        PackageManager.getInstance().destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The back key is always consumed and routed to exitBy2Click. Every other key returns
        // false from here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
            result = true;
        }
        return result;
    }

    /**
     * 返回键退出程序
     */
    private void exitBy2Click() {
        // The first press arms isExit and schedules it to reset after 2000 ms. A second press
        // inside that window finishes the activity.
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, "再按一次退出程序！", Toast.LENGTH_SHORT).show();
            final Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                    // The task cancels its own Timer after resetting the flag, so each first press
                    // creates one short-lived timer thread.
                    tExit.cancel(); // ends the timer's thread
                }
            }, 2000);
        } else {
            this.finish();
        }
    }

    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Listens for "com.mainActivity" broadcasts. Type "usermsg" refreshes the menu's
            // message data, and any other type, including a missing extra, closes this screen.
            if (intent != null) {
                String type = intent.getStringExtra("type");
                if ("usermsg".equals(type))
                    menu.msgUpdate(CacheManager.getInstance().queryNewMsg());
                else
                    finish();
            }
        }
    }
}
