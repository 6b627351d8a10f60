/*
 * Collects the old password and a new one typed twice, checks them locally, and submits the change
 * as JSON to the server through InteractionManager. The confirm button's listener runs the checks
 * and calls changPassword, which shows a loading dialog and posts the request. On a success code,
 * a success dialog is shown and the handler closes it after two seconds and finishes the activity;
 * every other outcome leaves the screen open.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.InteractionManager;
import com.android.nmc.R;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.utils.LogUtil;
import com.android.nmc.view.MyDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: ChangPasswordActivity.java
 * @Description: 修改密码
 */

public class ChangPasswordActivity extends Activity{
    private Context context;
    private int userId;
    private EditText oldpassword;
    private EditText newpassword;
    private EditText newPsw_ag;
    private String mPWD;
    CacheManager cm;
    private MyDialog myDialog;
    private BtnMusicUtils btnMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chang_password);
        cm = CacheManager.getInstance();
        context = getApplicationContext();
        mPWD = cm.getShare("pasword", null);
        userId = cm.getShare("userId", 0);
        myDialog = new MyDialog(this);
        btnMusic = new BtnMusicUtils(this);
        init();
    }

    private void init() {
        oldpassword = (EditText) findViewById(R.id.changpd_oldpd);
        newpassword = (EditText) findViewById(R.id.changpd_newpd);
        newPsw_ag = (EditText) findViewById(R.id.changpd_newpd_ag);
        findViewById(R.id.changpd_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMusic.playMusic();
                String orgPWD = oldpassword.getText().toString().trim();
                String newPWD = newpassword.getText().toString().trim();
                String newPWD_ag = newPsw_ag.getText().toString().trim();
                // Checks run in order: old and new must be non-empty, then all three entries must
                // be at least six characters after trimming, then the two new entries must match.
                // For example, "abc12" as the new password has five characters and gets the
                // password_hint toast; an empty confirmation passes the first check but fails the
                // length check.
                if (!TextUtils.isEmpty(orgPWD) && !TextUtils.isEmpty(newPWD)) {
                    if (newPWD.length() >= 6 && orgPWD.length() >= 6 && newPWD_ag.length() >= 6) {
                        if (!newPWD.equals(newPWD_ag)) {
                            Toast.makeText(context, "两次密码输入不一致！", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Only the trimmed strings are sent, so surrounding spaces typed by the
                        // user are dropped.
                        changPassword(orgPWD, newPWD);
                    }else{
                        Toast.makeText(context, getResources().getString(R.string.password_hint), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, "请填写完整信息！", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 修改密码
     * @param orgPWD
     * @param newPWD
     */
    private void changPassword(String orgPWD, final String newPWD) {
        InteractionManager im = InteractionManager.getInstance();
        // Without a network the method returns before the loading dialog is shown.
        boolean flag = im.checkNetworkState(getApplicationContext());
        if (!flag) {
            return;
        }

        // Shown before the request so that both callbacks can dismiss it.
        myDialog.showLoadingdlg("提交申请中...");
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("oldPwd", orgPWD);
            json.put("newPwd", newPWD);
            im.request("http://203.0.113.5:8201/cms-web/api/cms/user/pwd/upd", json,
                    new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // A failed request only logs the error and removes the loading dialog;
                            // the user sees no message here.
                            Log.e("ChangPassword", error.toString());
                            myDialog.dismissLoadingdlg();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            myDialog.dismissLoadingdlg();
                            String result = responseInfo.result;
                            // An empty body dismisses the loading dialog and shows nothing else.
                            if (!TextUtils.isEmpty(result)) {
                                String respCode = JsonUtil.getRespCode(result);
                                // Only the exact code "000000" counts as success; any other or
                                // missing code is logged, and the server's memo text is shown as a
                                // toast.
                                if (!TextUtils.isEmpty(respCode) && respCode.equals("000000")) {
                                    myDialog.showSuccessDlg("修改成功！");
                                    // The delay keeps the success dialog on screen for two seconds
                                    // before the handler closes the activity.
                                    handler.sendEmptyMessageDelayed(1, 2000);
                                } else {
                                    LogUtil.Log(getString(R.string.log_carlist_error, respCode));
                                    Toast.makeText(context, JsonUtil.getMemo(result), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles every message the same way, whatever its what value: it dismisses the success dialog
     * and finishes the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            myDialog.dismissSuccessDlg();
            finish();
        }
    };
}
