/*
 * Lets a user ask for a password reset by email. Tapping submit plays a click sound, checks the
 * trimmed address, then posts it as userName through InteractionManager. A loading dialog covers
 * the request and both callbacks dismiss it. The result is shown as a toast.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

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
 * 忘记密码
 */
public class LostPwdActivity extends Activity {

    private EditText email;
    private MyDialog myDialog;
    private BtnMusicUtils btnMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lost_pwd);
        myDialog = new MyDialog(this);
        btnMusic = new BtnMusicUtils(this);
        init();
    }

    private void init() {
        email = (EditText) findViewById(R.id.lostpwd_email);
        findViewById(R.id.lostpwd_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMusic.playMusic();
                // The request is sent only when checkEmail returns true; when it returns false,
                // checkEmail has already shown a toast with the reason, so nothing more is needed
                // here.
                if (checkEmail(email.getText().toString().trim()))
                    sendEmail();
            }
        });
    }

    /**
     * 取回密码发送邮件
     */
    private void sendEmail() {
        // The dialog stays up until one of the two callbacks dismisses it, so any new callback
        // path added here must also call dismissLoadingdlg.
        myDialog.showLoadingdlg("正在提交...");
        JSONObject json = new JSONObject();
        try {
            json.put("userName", email.getText().toString());
            InteractionManager im = InteractionManager.getInstance();
            im.request("http://203.0.113.5:8201/cms-web/api/cms/user/pwd/forget", json, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> response) {
                    myDialog.dismissLoadingdlg();
                    String result = response.result;
                    String code = JsonUtil.getRespCode(result);
                    // Only a non-empty code equal to "000000" counts as success. An empty or
                    // different code goes to the error branch, which logs the code and shows the
                    // server's memo text instead of a fixed message.
                    if (!TextUtils.isEmpty(code) && code.equals("000000")) {
                        Toast.makeText(getApplicationContext(), "发送成功！", Toast.LENGTH_LONG).show();
                    } else {
                        LogUtil.Log(getString(R.string.log_lostpwd_error, code));
                        Toast.makeText(getApplicationContext(), JsonUtil.getMemo(result), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    myDialog.dismissLoadingdlg();
                    // This path handles transport failures where no response body was parsed, so
                    // only a fixed retry message can be shown.
                    Toast.makeText(getApplicationContext(), "发送失败，请重试！", Toast.LENGTH_LONG).show();
                }
            });
        } catch (JSONException e) {
            // If building the JSON body throws, request is never called and no callback runs.
            e.printStackTrace();
        }
    }


    /**
     * 检测邮箱地址是否合法
     */
    private boolean checkEmail(String _email) {
        // Returns false for empty or malformed input, showing a different toast for each, so the
        // caller never has to report the error itself.
        boolean result = false;
        if (TextUtils.isEmpty(_email)) {
            Toast.makeText(getApplicationContext(), "用户邮箱不能为空！", Toast.LENGTH_LONG).show();
        } else {
            String str = "^[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?";
            if (_email.matches(str)) {
                result = true;
            } else {
                Toast.makeText(getApplicationContext(), "用户邮箱格式不正确！", Toast.LENGTH_LONG).show();
            }
        }
        return result;
    }
}
