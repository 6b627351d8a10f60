/*
 * Collects a text message from the user, strips characters outside a fixed set of UTF-16 units,
 * and posts it as JSON with the cached user id to a feedback endpoint. On a success code it clears
 * the field and shows a success dialog; a delayed handler message then closes the dialog and the
 * activity two seconds later. A token-failure code logs the user out and opens login, while other
 * codes only show the server's memo and a failed request only closes the loading dialog. With no
 * network, submitMsg returns without showing anything.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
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
import com.android.manager.UpdataManager;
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
 * 用户反馈
 */
public class FeedBackActivity extends Activity{

	private MyDialog mDialog;
	private CacheManager cm;
	private EditText mMessage;
	private UpdataManager um;
	private BtnMusicUtils btnMusic;
	
	/**
	 * Receives the delayed message sent after a successful submit. Any message ends the screen,
	 * since its what value is not checked.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			mDialog.dismissSuccessDlg();
			finish();
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		cm = CacheManager.getInstance();
		mDialog = new MyDialog(this);
		um = new UpdataManager(getApplicationContext());
		btnMusic = new BtnMusicUtils(this);
		
		init();
	}

	private void init() {
		mMessage = (EditText) findViewById(R.id.feedback_message);
		
		mMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is cleared while the field has focus and restored when focus leaves.
				if(hasFocus){
					mMessage.setHint("");
				}else {
					mMessage.setHint(R.string.feedback_msg);
				}
			}
		});

		findViewById(R.id.feedback_submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnMusic.playMusic();
				String msg = mMessage.getText().toString();
				// Empty input shows a toast and sends nothing. Filtering happens only after this
				// check, so text made entirely of removed characters is still submitted, as an
				// empty string.
				if(!TextUtils.isEmpty(msg)){
					msg = filterEmoji(msg);
					Log.e("userFeedBack", "Mssage: "+msg);
					submitMsg(msg);
				}else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.feedback_empty), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void  submitMsg(String msg){
		int userId = cm.getShare("userId", 0);
		InteractionManager im = InteractionManager.getInstance();
		if(im.checkNetworkState(getApplicationContext())){
			mDialog.showLoadingdlg(getResources().getString(R.string.submit_loading));
			JSONObject json = new JSONObject();
			try {
				json.put("userId", userId);
				json.put("feedback", msg);
				im.request("http://203.0.113.5:8201/cms-web/api/caruser/feedback/add", json, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						mDialog.dismissLoadingdlg();
						String result = response.result;

						String respCode = JsonUtil.getRespCode(result);
						// Only the exact response code "000000" counts as success; any other code,
						// an empty one included, goes to the error branch.
						if(!TextUtils.isEmpty(respCode) && respCode.equals("000000")){
							mMessage.setText("");
							mDialog.showSuccessDlg("提交成功");
							mHandler.sendEmptyMessageDelayed(1, 2000);
						}else {
							LogUtil.Log(getString(R.string.log_feedback_error,respCode));
							Toast.makeText(getApplicationContext(), JsonUtil.getMemo(result), Toast.LENGTH_SHORT).show();

							if(BaseConst.TOKEN_FAILURE.equals(respCode)){
								Toast.makeText(getApplicationContext(), 
										getResources().getString(R.string.userAccout_failure), Toast.LENGTH_SHORT).show();
								um.relogin();
								startActivity(new Intent(FeedBackActivity.this, LoginActivity.class));
							}

						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.e("submitFeedBack", "fail: "+msg);
						mDialog.dismissLoadingdlg();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps every char that isEmojiCharacter rejects and allocates the builder only once a kept
	 * char appears. If everything is removed it returns "", and if nothing is removed it returns
	 * the original string. Example: "hi" followed by an emoji stored as a surrogate pair gives
	 * "hi", because both surrogate halves are dropped.
	 */
	public static String filterEmoji(String source) {  
		/**
		 * 过滤emoji 或者 其他非文字类型的字符
		 */  
		StringBuilder buf = null; 
		int len = source.length(); 

		for (int i = 0; i < len; i++) { 
			char codePoint = source.charAt(i); 

			if (!isEmojiCharacter(codePoint)) { 
				if (buf == null) { 
					buf = new StringBuilder(source.length()); 
				} 

				buf.append(codePoint); 
			} 
		} 

		if (buf == null) { 
			return "";
		} else { 
			if (buf.length() == len) {
				buf = null;
				return source;
			} else { 
				return buf.toString(); 
			} 
		}
	}

	/**
	 * Marks a UTF-16 unit as removable when it is a control code other than NUL, tab, LF or CR,
	 * when it is a surrogate (0xD800 to 0xDFFF), or when it is 0xFFFE or 0xFFFF. A char never
	 * exceeds 0xFFFF, so the last range test always passes.
	 */
	private static boolean isEmojiCharacter(char codePoint) { 
		return (codePoint != 0x0) && 
				(codePoint != 0x9) && 
				(codePoint != 0xA) && 
				(codePoint != 0xD) && 
				((codePoint < 0x20) || (codePoint > 0xD7FF)) && 
				((codePoint < 0xE000) || (codePoint > 0xFFFD)) && 
				((codePoint < 0x10000) || (codePoint > 0x10FFFF)); 
	}
}
