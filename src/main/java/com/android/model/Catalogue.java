/*
 * Serializable bean for one catalogue entry: an int id plus string references to a category, a
 * section index, a display name and a video, each stored and returned through plain accessors with
 * no checks.
 */
package com.android.model;

import java.io.Serializable;

/**
 *
 * 目录条目
 *
 */
public class Catalogue implements Serializable {

    /**
     * Kept fixed so instances serialized earlier still deserialize; changing it makes those reads
     * fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    // id
    private int id;
    // 类别
    private String res_id;
    // 章节
    private String resIndex;
    // 目录名称
    private String name;
    // 视频id
    private String videoId;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;

    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setRes_id(String res_id) {
        this.res_id = res_id;
    }

    public String getRes_id() {
        return res_id;
    }

    public void setResIndex(String resIndex) {
        this.resIndex = resIndex;
    }

    public String getResIndex() {
        return resIndex;

    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
