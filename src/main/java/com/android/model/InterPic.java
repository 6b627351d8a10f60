/*
 * Serializable picture record with id, name, file path, overview flag and its hotspots. Setting
 * the name also fills in pinyin through PingYinUtil when no pinyin is set yet, so a value given to
 * setPinyin beforehand is kept.
 */
package com.android.model;

import android.text.TextUtils;

import com.android.nmc.utils.PingYinUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *
 * 网络图片数据
 *
 */
public class InterPic implements Serializable {

    private static final long serialVersionUID = 1L;

    // id
    private String id;
    // 名称
    private String name;
    // 拼音
    private String pinyin;
    // 图片路径
    private String pic_file;
    // 热点
    private ArrayList<HotDot> list_hotdot;
    // 是否为总览页面
    private String is_overview;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
        // Derives pinyin only once: a later setName with a different name leaves the earlier
        // pinyin in place, and an empty or null name derives nothing.
        if (TextUtils.isEmpty(pinyin) && !TextUtils.isEmpty(name)) {
            setPinyin(PingYinUtil.getPingYin(name));
        }
    }

    public String getName() {
        return name;
    }

    public void setPic_file(String pic_file) {
        this.pic_file = pic_file;
    }

    public String getPic_file() {
        return pic_file;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setList_hotdot(ArrayList<HotDot> list_hotdot) {
        this.list_hotdot = list_hotdot;
    }

    public ArrayList<HotDot> getList_hotdot() {
        return list_hotdot;
    }

    /**
     * Stored as a string, not a boolean; no parsing happens here.
     */
    public void setIs_overview(String is_overview) {
        this.is_overview = is_overview;

    }

    public String getIs_overview() {
        return is_overview;
    }

}
