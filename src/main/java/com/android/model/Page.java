/*
 * Serializable page record holding resource ids, name, description, media files, a linked picture
 * id, a favourite flag, an index and its catalogue entries. setResource_name is the only setter
 * with side effects: it also fills pinyin and pinyin_first through PingYinUtil when they are still
 * empty. toString reports only id, resource_id, resource_name, resource_desc and res_index.
 */
package com.android.model;

import android.text.TextUtils;

import com.android.nmc.utils.PingYinUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *
 * 页面数据
 *
 */
public class Page implements Serializable {

    // id
    private int id;
    // 资源id
    private String resource_id;
    // 父ID
    private String ref_resource_id;
    // 资源名称
    private String resource_name;

    /**
     * Free-text description, also included in toString.
     */
    private String resource_desc;
    // 语音
    private String audio_file;
    // 视频
    private String video_id;
    // 拼音首字
    private String pinyin_first;
    // 拼音
    private String pinyin;
    // 收藏状态
    private boolean collect_state;
    // 对应的图片id
    private String inter_pic_id;
    // 图片
    private String pic_file;
    /**
     * Child entries for this page; the setter stores the caller's reference, so later edits to
     * that list show up here.
     */
    private ArrayList<Catalogue> catalogues;
    private String res_index;

    @Override
    public String toString() {
        // Leaves out media, pinyin, collect state and catalogues, so two pages differing only in
        // those print the same.
        return "Page [id=" + id + ", resource_id=" + resource_id
                + ", resource_name=" + resource_name + ", resource_desc="
                + resource_desc + ", res_index=" + res_index + "]";
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getPinyin_first() {
        return pinyin_first;
    }

    public void setPinyin_first(String pinyin_first) {
        this.pinyin_first = pinyin_first;
    }

    public int getId() {
        return id;
    }

    public String getResource_name() {
        return resource_name;
    }

    public void setResource_name(String resource_name) {
        this.resource_name = resource_name;
        // Each derived field is filled only while empty: calling setPinyin or setPinyin_first
        // first keeps those values, and renaming a page later refreshes neither unless it was
        // first cleared to null or empty.
        if (TextUtils.isEmpty(pinyin) && !TextUtils.isEmpty(resource_name)) {
            setPinyin(PingYinUtil.getPingYin(resource_name));
        }
        if (TextUtils.isEmpty(pinyin_first)
                && !TextUtils.isEmpty(resource_name)) {
            // Checked independently of the full pinyin above, so one may be preset while the other
            // is derived.
            setPinyin_first(PingYinUtil.converterToFirstSpell(resource_name));
        }
    }

    public String getResource_desc() {
        return resource_desc;
    }

    public void setResource_desc(String resource_desc) {
        this.resource_desc = resource_desc;
    }

    public String getAudio_file() {
        return audio_file;
    }

    public void setAudio_file(String audio_file) {
        this.audio_file = audio_file;
    }

    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public String getPic_file() {
        return pic_file;
    }

    public void setPic_file(String pic_file) {
        this.pic_file = pic_file;
    }

    public String getResource_id() {
        return resource_id;
    }

    public void setResource_id(String resource_id) {
        this.resource_id = resource_id;
    }

    public String getRef_resource_id() {
        return ref_resource_id;
    }

    public void setRef_resource_id(String ref_resource_id) {
        this.ref_resource_id = ref_resource_id;
    }

    /**
     * Plain flag; this setter only changes the field in memory.
     */
    public void setCollect_state(boolean collect) {
        this.collect_state = collect;
    }

    public boolean getCollect_state() {
        return collect_state;
    }

    public void setInter_pic_id(String inter_pic_id) {
        this.inter_pic_id = inter_pic_id;
    }

    public String getInter_pic_id() {
        return inter_pic_id;
    }

    public void setRes_index(String res_index) {
        this.res_index = res_index;

    }

    public String getRes_index() {
        return res_index;
    }

    public void setCatalogues(ArrayList<Catalogue> catalogues) {
        this.catalogues = catalogues;
    }

    public ArrayList<Catalogue> getCatalogues() {
        return catalogues;
    }

}
