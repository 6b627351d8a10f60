/*
 * Shows a single UserMSG, passed as the serializable "message" extra, in title, date and content
 * text views.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.android.model.UserMSG;
import com.android.nmc.R;

public class MessageConection  extends Activity{
	private UserMSG usermsg;
		private TextView tv_title;
		private TextView tv_date;
	private TextView tv_content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messageitem);
		// The extra must be present, because setText reads usermsg without a null check.
		usermsg=(UserMSG) getIntent().getSerializableExtra("message");
		initView();
	}
	private void initView() {
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_date=(TextView) findViewById(R.id.tv_date);
		tv_content=(TextView) findViewById(R.id.tv_content);
		setText();
	}
	/**
	 * A null or empty title falls back to a generic system-message label, and an empty time falls
	 * back to a fixed date string. The content is shown as given.
	 */
	private void setText() {
		if(TextUtils.isEmpty(usermsg.getMessageTitle())){
			tv_title.setText("系统消息");
		}else{
			tv_title.setText(usermsg.getMessageTitle());
		}
		if(TextUtils.isEmpty(usermsg.getMessageTimeStr())){
			tv_date.setText("2015-04-29");
		}else{
			tv_date.setText(usermsg.getMessageTimeStr());
		}
		tv_content.setText(usermsg.getMessageContent());
	}
	

}
