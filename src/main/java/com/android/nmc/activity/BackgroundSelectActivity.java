/*
 * Lets the user pick one of three skin colours, open wallpaper selection, and preview the chosen
 * wallpaper. onCreate reads the saved colour and current car package from CacheManager, then
 * findId marks the saved colour and setListener wires the buttons. A colour tap updates the right
 * icon, the action bar and the swatch backgrounds together, and saves the new colour to the
 * "color" preference. onResume redraws the preview from the "iv_choose" preference each time the
 * screen comes to the front, so a wallpaper picked in WallpaperSelectActivity shows on return.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.view.ActionbarDetail;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * @Title: BackgroundSelectActivity.java
 * @Description: 背景选择界面
 */

public class BackgroundSelectActivity extends Activity implements
        View.OnClickListener {
    private ImageView color_blue;
    private ImageView color_gold;
    private ImageView color_red;
    private View wallpaper_select;
    private ActionbarDetail ac;
    /**
     * Saved colour, read once in onCreate and used only to mark the initial selection; later taps
     * write the preference but leave this field unchanged.
     */
    private int colors;
    private ImageView iv_icon_right;
    /**
     * Car package name from the "current_package" preference; an empty value or the text "null"
     * both mean no package has been chosen.
     */
    private String downloadpackage;
    private CacheManager cm;
    private BtnMusicUtils btnMusic;
    private ImageView background_select_wallpapershow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_select);
        // Defaults to 0 when no colour has been saved yet.
        colors = CacheManager.getInstance().getShare("color", 0);
        downloadpackage = CacheManager.getInstance().getShare(
                "current_package", null);
        cm = CacheManager.getInstance();
        btnMusic = new BtnMusicUtils(this);
        findId();
        setListener();

    }

    /**
     * 为点击事件监听
     */
    private void setListener() {
        color_blue.setOnClickListener(this);
        color_gold.setOnClickListener(this);
        color_red.setOnClickListener(this);
        // Opening wallpaper selection requires a chosen car package; without one, a toast asks for
        // it and nothing opens.
        wallpaper_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMusic.playMusic();
                // 判断是否选择车型
                if (TextUtils.isEmpty(downloadpackage)
                        || "null".equals(downloadpackage)) {
                    Toast.makeText(BackgroundSelectActivity.this, "请先选择车型包！",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(BackgroundSelectActivity.this,
                            WallpaperSelectActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 获取ID
     */
    private void findId() {
        color_blue = (ImageView) findViewById(R.id.color_blue);
        color_gold = (ImageView) findViewById(R.id.color_gold);
        color_red = (ImageView) findViewById(R.id.color_red);
        wallpaper_select = findViewById(R.id.wallpaper_select);
        iv_icon_right=(ImageView) findViewById(R.id.iv_icon_right);
        ac = (ActionbarDetail) findViewById(R.id.act_01);
        background_select_wallpapershow=(ImageView) findViewById(R.id.background_select_wallpapershow);
        // 0、红色 1、蓝色 2 金色
        if (colors == BaseConst.COLOR_BLUE) {
            iv_icon_right.setImageResource(R.drawable.icon_right_blue);
            color_blue.setBackgroundResource(R.drawable.select_color_blue);
        } else if (colors == BaseConst.COLOR_GOLD) {
            iv_icon_right.setImageResource(R.drawable.icon_right_gold);
            color_gold.setBackgroundResource(R.drawable.select_color_gold);
        } else if (colors == BaseConst.COLOR_RED) {
            iv_icon_right.setImageResource(R.drawable.icon_right_red);
            color_red.setBackgroundResource(R.drawable.select_color_red);
        }
        CacheManager.getInstance().getShare("color",0);
    }

    /**
     * Kept in a static field, so one listener is shared by all instances and each
     * setUpdateBackground call replaces it.
     */
    private static UpdateBackground updateLsn;

    public static void setUpdateBackground(UpdateBackground listener) {
        updateLsn = listener;
    }

    public interface UpdateBackground {
        public void updateInfo(int imgColor);
    }

    @Override
    public void onClick(View v) {
        btnMusic.playMusic();
        // Compared with the tapped colour below, so the preference is written and the toast shown
        // only when the colour actually changes; tapping the current colour again only plays the
        // sound and redraws.
        int currentColor = CacheManager.getInstance().getShare("color", 0);
        // Local value that shadows the field; it stays 0 if the tapped view matches no case.
        int colors = 0;
        switch (v.getId()) {
            // Each case highlights the tapped swatch and resets the other two to white, so exactly
            // one swatch is marked.
            case R.id.color_blue:
                iv_icon_right.setImageResource(R.drawable.icon_right_blue);
                ac.changeImg(BaseConst.COLOR_BLUE);
                color_blue.setBackgroundResource(R.drawable.select_color_blue);
                color_gold.setBackgroundResource(R.color.white);
                color_red.setBackgroundResource(R.color.white);
                colors = BaseConst.COLOR_BLUE;
                break;
            case R.id.color_gold:
                iv_icon_right.setImageResource(R.drawable.icon_right_gold);
                ac.changeImg(BaseConst.COLOR_GOLD);
                color_gold.setBackgroundResource(R.drawable.select_color_gold);
                color_blue.setBackgroundResource(R.color.white);
                color_red.setBackgroundResource(R.color.white);
                colors = BaseConst.COLOR_GOLD;

                break;
            case R.id.color_red:
                iv_icon_right.setImageResource(R.drawable.icon_right_red);
                ac.changeImg(BaseConst.COLOR_RED);
                color_red.setBackgroundResource(R.drawable.select_color_red);
                color_blue.setBackgroundResource(R.color.white);
                color_gold.setBackgroundResource(R.color.white);
                colors = BaseConst.COLOR_RED;
                break;

            default:
                break;
        }
        if (colors != currentColor) {
            CacheManager.getInstance().putShare("color", colors);
            Toast.makeText(BackgroundSelectActivity.this, "换肤成功", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 背景动态壁纸
     */
    private void backgroundWallpaperchange() {
        // 获取选择壁纸
        String url = CacheManager.getInstance().getShare("iv_choose", "");
        // A stored value of "0" picks the bundled video01 image; any other value, including the
        // default, goes to getBit as a file path.
        if (url.equals("0")) {
            background_select_wallpapershow
                    .setImageResource(R.drawable.video01);
        } else {
            background_select_wallpapershow.setImageBitmap(getBit(url));
        }
    }
    /**
     * 获取位图
     * 
     * @param url
     * @return
     */
    private Bitmap getBit(String url) {
        Bitmap bit = null;
        try {
            // Built first only to test whether the path yields an image; when it cannot, the
            // bundled car image is returned instead of decoding.
            Drawable drawable = Drawable.createFromPath(url);
            if (drawable == null) {
                return ((BitmapDrawable) getResources().getDrawable(R.drawable.car)).getBitmap();

            }
            File fi = new File(url);
            // The file is then opened again and decoded separately, so the returned bitmap comes
            // from BitmapFactory rather than from the drawable above.
            InputStream assetFile = new BufferedInputStream(new FileInputStream(
                    fi));
            // 加载图片
            try {
                // A decode failure leaves bit null, which the caller passes to setImageBitmap,
                // clearing the preview.
                bit = BitmapFactory.decodeStream(assetFile);
            } catch (Exception e) {

            }
            assetFile.close();
            return bit;
        } catch (Exception e) {

        }
        // Reached when opening or closing the file throws, so the caller gets null in that case
        // too.
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after onCreate has bound the views, so the preview reflects the
        // latest wallpaper choice.
        backgroundWallpaperchange();
    }
}
