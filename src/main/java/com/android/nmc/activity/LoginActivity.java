/*
 * Takes a user name and password, checks that neither is blank, and posts them to the login
 * service. On response code "000000" it stores username, userId and token, starts the collection,
 * shop, message and history requests, shows a success dialog, and after two seconds mHandler moves
 * on. The type extra chooses the destination: without it the user goes to UserAccountActivity;
 * with it, a skip option appears and every exit leads to DownLoadManagerActivity. onDestroy clears
 * the stored credentials and user tables if no positive userId is stored by then.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.InteractionManager;
import com.android.manager.UpdataManager;
import com.android.model.PersonalCollection;
import com.android.model.UserHistory;
import com.android.model.UserMSG;
import com.android.nmc.R;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.utils.LogUtil;
import com.android.nmc.view.ActionbarDetail;
import com.android.nmc.view.MyDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private TextView register;
	private TextView login;
	private TextView lostpwd;
	private TextView tv_pass;
	private EditText email;
	private EditText password;
	private CacheManager cm;
	private Context context;
	/**
	 * Set only from a successful login response; it stays null otherwise.
	 */
	private String userName;
	private String userpassword;
	private int id;
	private MyDialog mydlg;
	/**
	 * Intent extra; a non-empty value shows the login_pass option and sends exits to
	 * DownLoadManagerActivity.
	 */
	private String type;
	private BtnMusicUtils btnMusic;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		cm = CacheManager.getInstance();
		context = getApplicationContext();
		type = getIntent().getStringExtra("type");
		btnMusic = new BtnMusicUtils(LoginActivity.this);
		mydlg = new MyDialog(LoginActivity.this);
		findId();
		setListener();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result carrying regist=true closes this screen; the request and result codes are
		// not checked.
		if (data != null) {
			boolean regist = data.getBooleanExtra("regist", false);
			if (regist) {
				if (!TextUtils.isEmpty(type)) {
					startActivity(new Intent(LoginActivity.this,DownLoadManagerActivity.class));
					finish();
				} else {
					finish();
				}
			}
		}
	}

	private void setListener() {
		register.setOnClickListener(this);
		login.setOnClickListener(this);
		lostpwd.setOnClickListener(this);
	}

	private void findId() {
		register = (TextView) findViewById(R.id.register);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		login = (TextView) findViewById(R.id.login);
		lostpwd = (TextView) findViewById(R.id.login_lostpwd);
		tv_pass = (TextView) findViewById(R.id.login_pass);
		ActionbarDetail loginBar = (ActionbarDetail) findViewById(R.id.login_bar);
		loginBar.setonBackClick(new View.OnClickListener() {
			public void onClick(View v) {
				back();
				finish();
			}
		});
		if (TextUtils.isEmpty(type)) {
			tv_pass.setVisibility(View.GONE);
		} else {
			tv_pass.setVisibility(View.VISIBLE);
			tv_pass.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// The click sound plays before every button's action, including ones that do nothing.
		btnMusic.playMusic();
		switch (v.getId()) {
		case R.id.login_pass:
			startActivity(new Intent(LoginActivity.this,DownLoadManagerActivity.class));
			finish();
			break;
		case R.id.login_lostpwd:
			startActivity(new Intent(LoginActivity.this, LostPwdActivity.class));
			break;
		case R.id.register:
			startActivityForResult(new Intent(LoginActivity.this,RegisterActivity.class),1);
			break;
		case R.id.login:
			if (validate()) 
				login();
			
			break;
		default:
			break;
		}

	}
	
	/**
	 * Fires two seconds after a successful login; onDestroy removes message 1 so no screen is
	 * started after this activity is gone.
	 */
	Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	mydlg.dismissSuccessDlg();
	    	if (TextUtils.isEmpty(type)) {
	    		startActivity(new Intent(LoginActivity.this, UserAccountActivity.class));
				finish();
			} else {
				startActivity(new Intent(LoginActivity.this,DownLoadManagerActivity.class));
				finish();
			}
	    }
	}; 
	
	/**
	 * 登录
	 */
	private void login() {
		InteractionManager im = InteractionManager.getInstance();
		if (im.checkNetworkState(context)) {
			mydlg.showLoadingdlg("正在登录中");
			String username = email.getText().toString().trim();
			userpassword = password.getText().toString().trim();
			// The fields are read and trimmed again here rather than reusing the values checked by
			// validate.
			JSONObject jsonObject = userParams(username, userpassword);
			im.request("http://203.0.113.5:8201/cms-web/api/cms/user/login",jsonObject, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					mydlg.dismissLoadingdlg();
					String result = response.result;
					String respCode = JsonUtil.getRespCode(result);
					if (!TextUtils.isEmpty(respCode)&&respCode.equals("000000")) {
						// The user field is itself JSON from which userName and id are read; all
						// three values are stored before the sync requests start.
						String users = JsonUtil.getJsonString("user", result);
						String token = JsonUtil.getJsonString("token", result);
						userName = JsonUtil.getJsonString("userName", users);
						id = JsonUtil.getJsonInt("id", users);
						cm.putShare("username",userName);
						cm.putShare("userId", id);
						cm.putShare("token", token);
						
						//获取数据
						UpdataManager um = new UpdataManager(context);
						um.requestCollectData();
						um.requestShop();
						um.requestMsg();
						um.downHistory(null);
						mydlg.showSuccessDlg("登录成功");
						mHandler.sendEmptyMessageDelayed(1, 2000);
					} else {
						// On an error code, the code is logged and the server's memo text is shown
						// to the user.
						LogUtil.Log(getString(R.string.log_login_error,respCode));
						String memo = JsonUtil.getMemo(result);
						Toast.makeText(getApplicationContext(), memo, Toast.LENGTH_LONG).show();
					}
				
				}
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					// A transport failure only shows a toast and closes the loading dialog;
					// nothing is stored.
					Toast.makeText(LoginActivity.this, "登录失败!", Toast.LENGTH_SHORT).show();
					mydlg.dismissLoadingdlg();
				}

			});
		}
	}

	private JSONObject userParams(String username, String userpassword) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userName", username);
		map.put("password", userpassword);
		// The JSON is built from a HashMap, so the order of userName and password in the body is
		// not fixed.
		JSONObject param = new JSONObject(map);
		return param;
	}

	private boolean validate() {
		boolean flag = false;
		String username = email.getText().toString().trim();
		String userpassword = password.getText().toString().trim();
		// The user name is checked first, so with both fields blank only the user name prompt
		// appears.
		if ("".equals(username)) 
			Toast.makeText(LoginActivity.this, "请输入用户名!", Toast.LENGTH_SHORT).show();
		 else if ("".equals(userpassword)) 
			Toast.makeText(LoginActivity.this, "请输入密码!", Toast.LENGTH_SHORT).show(); 
		 else 
			flag = true;
		return flag;
	}
	
	private void back() {
		int userId = cm.getShare("userId", 0);
		if (!TextUtils.isEmpty(userName)||!"null".equals(userName)) {
			Intent intent = new Intent();
			// The caller receives result code 1 with login=false.
			intent.putExtra("login", false);
			setResult(1,intent);
		}
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs back() before finishing, so the result is set before the activity closes.
		if (keyCode ==KeyEvent.KEYCODE_BACK) {
			back();
			finish();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeMessages(1);
		int userId = cm.getShare("userId", 0);
		// Credentials are reset to the string "null", userId to 0, and personal collections,
		// messages and history are deleted when no positive userId is stored.
		if ((!TextUtils.isEmpty(userName)||!"null".equals(userName)) && userId <=0) {
			cm.putShare("username","null");
			cm.putShare("pasword","null");
			cm.putShare("userId", 0);
			cm.putShare("token", "null");
			cm.deleteAll(PersonalCollection.class);
			cm.deleteAll(UserMSG.class);
			cm.deleteAll(UserHistory.class);
		}
	}
	
}
