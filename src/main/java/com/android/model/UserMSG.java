/*
 * Serializable user message holding ids, title, content, a date string and two UI states. The
 * constructor presets userId from CacheManager's "userId" entry, with 0 as fallback, and
 * slideState to 1; setMessageTimeStr reformats its input instead of storing it.
 */
package com.android.model;

import android.annotation.SuppressLint;

import com.android.manager.CacheManager;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * 用户消息
 *
 */
public class UserMSG implements Serializable {

    private int id;
    // 消息对应的用户id
    private int userId;
    // 消息id
    private int msgId;
    // 消息时间
    private String messageTimeStr;
    // 消息标题
    private String messageTitle;
    // 消息内容
    private String messageContent;
    // 消息滑动状态
    private int slideState;
    // 已读/未读状态
    private boolean msgState;

    public UserMSG() {
        // Captures the user at construction time, so a message built before a login change keeps
        // the old id unless setUserId is called.
        userId = CacheManager.getInstance().getShare("userId", 0);
        slideState = 1;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getMessageTimeStr() {
        return messageTimeStr;
    }

    @SuppressLint("SimpleDateFormat")
    public void setMessageTimeStr(String messageTimeStr) {
        // Expects the full yyyy-MM-dd HH:mm:ss pattern and keeps only the yyyy-MM-dd day part,
        // dropping the time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format.parse(messageTimeStr);
            this.messageTimeStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMsgState(boolean msgState) {
        this.msgState = msgState;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Boolean getMsgState() {
        return msgState;
    }

    public void setSlideState(int slideState) {
        this.slideState = slideState;
    }

    public int getSlideState() {
        return slideState;
    }

}
