/*
 * Account screen that shows the stored username, tints the arrow icons to match the saved colour
 * theme, and links to password change, history and logout. Logout posts the stored token to the
 * server. When the response code is "000000", it resets the saved user fields, removes all
 * PersonalCollection, UserMSG and UserHistory records, and then opens LoginActivity. A receiver
 * registered in init for the "com.mainActivity" action closes the screen whenever that broadcast
 * arrives, and onDestroy unregisters it.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.InteractionManager;
import com.android.manager.UpdataManager;
import com.android.model.PersonalCollection;
import com.android.model.UserHistory;
import com.android.model.UserMSG;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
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
 * 
 * 类说明:个人中心
 *
 */
public class UserAccountActivity extends Activity {

	private String name;
	private BtnMusicUtils btnMusic;
	private MyDialog mDialog;
	private CacheManager cm;
	private Context context;
    private MyReceiver myReceiver; 
    private String token;
    private UpdataManager um;
    private int colors;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_account);
		context = getApplicationContext();
		cm = CacheManager.getInstance();
		name = cm.getShare("username", null);
		token = cm.getShare("token", null);
		mDialog = new MyDialog(this);
		um = new UpdataManager(this);
		btnMusic = new BtnMusicUtils(this);
		// The default 0 is compared with the theme constants below; if it matches none of them,
		// both icons keep the image set by the layout.
		colors= CacheManager.getInstance().getShare("color", 0);
		init();
	}

	/*
	 * 初始化UI和对象
	 */
	private void init() {
        // This registration pairs with unregisterReceiver in onDestroy, so the receiver lives
        // exactly as long as the activity.
        myReceiver = new MyReceiver();  
        IntentFilter intentfilter = new IntentFilter("com.mainActivity");  
        registerReceiver(myReceiver, intentfilter); 
		TextView tv_name = (TextView) findViewById(R.id.account_name);
		tv_name.setText(name);
		ImageView iv_changpd=(ImageView) findViewById(R.id.account_iv_changpd);
		ImageView iv_history=(ImageView) findViewById(R.id.account_iv_history);
		if(colors==BaseConst.COLOR_BLUE){
			iv_changpd.setImageResource(R.drawable.icon_right_blue);
			iv_history.setImageResource(R.drawable.icon_right_blue);
		}else if(colors==BaseConst.COLOR_GOLD){
			iv_changpd.setImageResource(R.drawable.icon_right_gold);
			iv_history.setImageResource(R.drawable.icon_right_gold);
		}else if(colors==BaseConst.COLOR_RED){
			iv_changpd.setImageResource(R.drawable.icon_right_red);
			iv_history.setImageResource(R.drawable.icon_right_red);
		}
		RelativeLayout changPD = (RelativeLayout) findViewById(R.id.account_changpd);
		changPD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnMusic.playMusic();
				startActivity(new Intent(UserAccountActivity.this,
						ChangPasswordActivity.class));
			}
		});
	
		findViewById(R.id.account_exit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnMusic.playMusic();
						logout();
					}
				});
		
		findViewById(R.id.account_history).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnMusic.playMusic();
						startActivityForResult(new Intent(UserAccountActivity.this, 
								UserHistoryActivity.class),1);
					} 
				});
	}

	/**
	 * The loading dialog shown here is dismissed in both onSuccess and onFailure of the request.
	 */
	private void logout() {
		mDialog.showLoadingdlg("退出登录...");
		userExit(); 
	}
	
	/**
	 * 用户退出接口
	 */
	private void userExit() {

		InteractionManager im = InteractionManager.getInstance();

		JSONObject json = new JSONObject();

		try {

			json.put("token", token);
			im.request("http://203.0.113.5:8201/cms-web/api/cms/user/logout",
					json, new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> response) {
							String result = response.result;
							mDialog.dismissLoadingdlg();
							if (!TextUtils.isEmpty(result)) {
								String respCode = JsonUtil.getRespCode(result);
								if (!TextUtils.isEmpty(respCode)
										&& respCode.equals("000000")) {
									
									Toast.makeText(context,
											"用户退出成功！", Toast.LENGTH_SHORT).show();
									// The logged-out state stores the literal string "null" in the
									// text fields and 0 as userId. A userId of 0 or below is what
									// SolveProblemActivity and UserAgreeActivity treat as not
									// logged in.
									cm.putShare("username", "null");
									cm.putShare("pasword", "null");
									cm.putShare("userId", 0);
									cm.putShare("token", "null");
									
									cm.deleteAll(PersonalCollection.class);
									cm.deleteAll(UserMSG.class);
									cm.deleteAll(UserHistory.class);
									
									// finish removes this screen, so Back from LoginActivity does
									// not return to the account page.
									startActivity(new Intent(
											UserAccountActivity.this,
											LoginActivity.class));
									finish();
								} else {
									LogUtil.Log(getString(
											R.string.log_exit_error, respCode));
									Toast.makeText(context,
											JsonUtil.getMemo(result), Toast.LENGTH_SHORT).show();
									// Other error codes only show the server's memo text.
									// TOKEN_FAILURE additionally calls um.relogin and opens
									// LoginActivity, but this branch does not itself clear the
									// stored fields or the three tables.
									if(BaseConst.TOKEN_FAILURE.equals(respCode)){
										//账户在异地登陆!
										um.relogin();
										startActivity(new Intent(
												UserAccountActivity.this,
												LoginActivity.class));
										finish();
									}
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							 mDialog.dismissLoadingdlg();
							 Log.e("logout", "fail: "+msg);
							 Toast.makeText(context, 
									 "用户退出失败！", Toast.LENGTH_SHORT).show();
						}
					});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	@Override  
    protected void onDestroy() {  
    	super.onDestroy();  
        unregisterReceiver(myReceiver);  
    }  

     /**
      * Any broadcast matching the filter finishes the activity; the intent's contents are never
      * read.
      */
     class MyReceiver extends BroadcastReceiver {  
        @Override
        public void onReceive(Context context, Intent intent) {  
                finish();
        }  
    }
}
