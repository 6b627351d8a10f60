/*
 * Registers a new account from an email and a twice-entered password, then logs straight in with
 * the same credentials. onClick runs checkEdit, then validate, then register. register posts the
 * credentials and, on a success code, stores the email and calls login. login stores the returned
 * user name, id and token in CacheManager, sets result 1 with the "regist" extra and has mHandler
 * finish the activity a second later. A failure at any step shows a toast and leaves the screen
 * open.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener{
	/**
	 * Any message closes the activity; login posts one with a one-second delay, so the success
	 * dialog shown by register stays on screen before the result goes back.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			RegisterActivity.this.finish();
		}

	};
    
	private BtnMusicUtils btnMusic;
	private CacheManager cm;
	/**
	 * userName and id are filled only by a successful login response and are then copied into
	 * CacheManager.
	 */
	private String userName;
	private int id;
	private EditText register_email, register_password, register_password_again;
	private TextView register_now,register_login;
	/**
	 * Application context, used by checkEmail and the register callbacks for toasts and passed to
	 * the network check in login.
	 */
	private Context context;
	MyDialog myDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		context = getApplicationContext();
		myDialog = new MyDialog(this);
		cm = CacheManager.getInstance();
		btnMusic = new BtnMusicUtils(this);

		findId();
		setListener();

	}

	/**
	 * Only the register button is wired here; findId wires register_login, so both must run before
	 * any click arrives.
	 */
	private void setListener() {
		register_now.setOnClickListener(this);
	}

	private void findId() {
		register_email = (EditText) findViewById(R.id.register_email);
		register_password = (EditText) findViewById(R.id.register_password);
		register_password_again = (EditText) findViewById(R.id.register_password_again);
		register_now = (TextView) findViewById(R.id.register_now);
		register_login = (TextView) findViewById(R.id.register_login);
		register_login.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The click sound plays for every click, before the branch on the view id.
		btnMusic.playMusic();
		switch (v.getId()) {
		case R.id.register_now:
			// checkEdit runs first so empty fields get their own message; validate then checks
			// email format, password length and the match again, and a request is sent only when
			// both pass.
			if (checkEdit()) {
				if (validate()) {
					register();
				}
			}

			break;
		// Closes the screen without setting a result.
		case R.id.register_login:
			this.finish();
		default:
			break;
		}
	}

	private void register() {
		final InteractionManager im = InteractionManager.getInstance();
		// With no network nothing happens, and no dialog or toast is shown here.
		if (im.checkNetworkState(getApplicationContext())) {
			myDialog.showLoadingdlg("提交申请中...");
			// Trimmed values are captured as finals because the success callback later stores the
			// email and logs in with them; edits made while the request runs don't affect that.
			final String user_email = register_email.getText().toString().trim();
			final String user_password = register_password.getText().toString().trim();
			JSONObject jsonObject = userParams(user_email, user_password);
			try {
				// Added after userParams, so the body holds userName, password and devicePlatform
				// 0.
				jsonObject.put("devicePlatform", 0);
				im.request("http://203.0.113.5:8201/cms-web/api/cms/user/register", jsonObject, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// The loading dialog is dismissed on both the failure and success paths,
						// so it never stays up once a response or error arrives.
						Toast.makeText(context, "注册失败", Toast.LENGTH_LONG).show();
						myDialog.dismissLoadingdlg();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						myDialog.dismissLoadingdlg();
						String result = response.result;
						String respCode = JsonUtil.getRespCode(result);
						// Only respCode "000000" counts as success; an empty or other code is
						// logged and the server's memo text is shown instead.
						if (!TextUtils.isEmpty(respCode) && respCode.equals("000000")) {
							myDialog.showSuccessDlg("注册成功");
							// The email is cached as username before login, and login overwrites
							// it with the server's userName if login succeeds.
							cm.putShare("username", user_email);
							login(user_email, user_password);
						} else {
							LogUtil.Log(getString(R.string.log_regist_error, respCode));
							Toast.makeText(getApplicationContext(), JsonUtil.getMemo(result), Toast.LENGTH_LONG).show();
						}
					}

				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the body from a HashMap, so the key order in the JSON isn't fixed; register and login
	 * both use it.
	 */
	private JSONObject userParams(String user_email, String user_password) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userName", user_email);
		map.put("password", user_password);
		JSONObject jsonObject = new JSONObject(map);
		return jsonObject;
	}

	/**
	 * Returns true only if checkEmail passes (it shows its own toast), the trimmed password has at
	 * least 6 characters and both password fields match; for example, "abc12" fails on length with
	 * a toast.
	 */
	private boolean validate() {
		boolean res = false;
		String str = register_email.getText().toString().trim();
		if (checkEmail(str)) {// 邮箱名格式是否正确
			if (register_password.getText().toString().trim().length() >= 6) {// 密码是否不少于6位
				if (register_password.getText().toString().trim().equals(register_password_again.getText().toString().trim())) {// 两次密码输入是否一致
					res = true;
				} else {
					Toast.makeText(this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "密码不能少于6字符", Toast.LENGTH_SHORT).show();
			}
		}
		return res;
	}

	/**
	 * 用户邮箱开始规则判断
	 */
	private boolean checkEmail(String email) {
		boolean res = true;
		String tmpstr = email;
		String format = "^[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?";
		if (tmpstr.matches(format)) {
			res = true;
		} else {
			res = false;
			Toast.makeText(context, "用户邮箱不合法！ ", Toast.LENGTH_LONG).show();
		}
		return res;
	}

	/**
	 * 判断editText中的内容是否为空
	 */
	private boolean checkEdit() {
		// Checks in order and reports only the first problem: empty email, empty password, then
		// mismatch; an empty confirmation with a filled password lands in the mismatch case.
		boolean res = false;
		if (register_email.getText().toString().trim().equals("")) {// 邮箱名
			Toast.makeText(this, "邮箱不能为空", Toast.LENGTH_SHORT).show();
		} else if (register_password.getText().toString().trim().equals("")) {// 密码
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!register_password.getText().toString().trim().equals(register_password_again.getText().toString().trim())) {// 密码是否输入一致
			Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
		} else {
			res = true;
		}
		return res;
	}

    /**
     * Posts the same userParams body to the login endpoint, without devicePlatform and without a
     * loading dialog.
     */
    private void login(String username, final String userpassword) {
        InteractionManager im = InteractionManager.getInstance();
        if (im.checkNetworkState(context)) {
            JSONObject jsonObject = userParams(username, userpassword);

            im.request("http://203.0.113.5:8201/cms-web/api/cms/user/login", jsonObject, new RequestCallBack<String>() {

                @Override
                public void onSuccess(ResponseInfo<String> response) {
                    String result = response.result;
                    String respCode = JsonUtil.getRespCode(result);
                    if (!TextUtils.isEmpty(respCode) && respCode.equals("000000")) {
                        // The "user" object is read as a string and parsed again for userName and
                        // id.
                        String users = JsonUtil.getJsonString("user", result);
                        String token = JsonUtil.getJsonString("token", result);
                        userName = JsonUtil.getJsonString("userName", users);
                        id = JsonUtil.getJsonInt("id", users);
                        cm.putShare("username", userName);
                        cm.putShare("userId", id);
                        cm.putShare("token", token);
                        Intent mIntent = new Intent();
                        mIntent.putExtra("regist", true);
                        // 设置结果，并进行传送
                        setResult(1, mIntent);
                        mHandler.sendEmptyMessageDelayed(1, 1000L);
                    } else {
                        LogUtil.Log(getString(R.string.log_login_error, respCode));
                        Toast.makeText(getApplicationContext(), JsonUtil.getMemo(result), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(HttpException arg0, String arg1) {
                    // A login failure leaves the account registered and the screen open, and the
                    // username cached by register stays.
                    Toast.makeText(RegisterActivity.this, "登录失败!", Toast.LENGTH_SHORT).show();
                }

            });
        }
    }

}
