/*
 * Serializable detail record attached to a hotspot: title, description, picture URL and name for
 * display, plus the string ids resId and toInterPicId; every accessor stores or returns its value
 * unchanged.
 */
package com.android.model;

import java.io.Serializable;

/**
 *
 * 热点详情
 *
 */
public class HotdotDetail implements Serializable {

    /**
     * Fixed version id; HotDot writes its detail list with Java serialization, so changing this
     * breaks reading detail lists serialized under the old value.
     */
    private static final long serialVersionUID = 1L;

    // 详情标题
    private String detailTitle;
    // 详情内容
    private String detailDesc;
    // 详情图片Url
    private String detailPicUrl;
    // 热点名称
    private String name;
    // 对应的页面id
    private String resId;

    private String toInterPicId;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public String getResId() {
        return resId;

    }

    public void setDetailDesc(String detailDesc) {
        this.detailDesc = detailDesc;
    }

    public String getDetailDesc() {
        return detailDesc;
    }

    public void setDetailPicUrl(String detailPicUrl) {
        this.detailPicUrl = detailPicUrl;
    }

    public String getDetailPicUrl() {
        return detailPicUrl;
    }

    public void setDetailTitle(String detailTitle) {
        this.detailTitle = detailTitle;
    }

    public String getDetailTitle() {
        return detailTitle;
    }

    public void setToInterPicId(String toInterPicId) {
        this.toInterPicId = toInterPicId;
    }

    public String getToInterPicId() {
        return toInterPicId;
    }

}
