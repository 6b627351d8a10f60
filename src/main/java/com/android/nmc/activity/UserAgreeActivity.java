/*
 * Shows the user agreement with a checkbox that gates the agree button, plus two links that open
 * DeclarationActivity. The @ViewInject fields are filled by ViewUtils.inject, which must run after
 * setContentView and before any listener is attached to them. Agreeing sends guests (userId 0 or
 * below) to LoginActivity with type "down", and logged-in users to DownLoadManagerActivity, then
 * closes this screen.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.nmc.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 
 * 类说明:用户协议
 *
 */
public class UserAgreeActivity extends Activity implements View.OnClickListener{

	@ViewInject(R.id.agree_cb)
	private CheckBox cb_agree;
	@ViewInject(R.id.agree_btn)
	private Button btn_agree;
	@ViewInject(R.id.agree_tv_disclaimer)
	private TextView tv_disclaimer;
	@ViewInject(R.id.agree_tv_declaration)
	private TextView tv_declaration;
	private CacheManager cm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agree);
		ViewUtils.inject(this);
		cm = CacheManager.getInstance();
		btn_agree.setOnClickListener(this);
		tv_declaration.setOnClickListener(this);
		tv_disclaimer.setOnClickListener(this);
		cb_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The button follows each later change of the checkbox. The listener does not fire
				// on attachment, so the button's starting state comes from the layout.
				btn_agree.setEnabled(isChecked);
			}
		});
	}
	
	private void agree(){
		int userId = cm.getShare("userId", 0);
		Intent intent = new Intent();
		if(userId<=0){
			intent.putExtra("type", "down");
			intent.setClass(this, LoginActivity.class);
		}else{
			intent.setClass(this, DownLoadManagerActivity.class);
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.agree_btn:
			agree();
			break;
		case R.id.agree_tv_disclaimer:
			// The disclaimer link passes type "disclaimer", while the declaration link below sends
			// no type extra at all.
			Intent disclaimerIntent = new Intent(this, DeclarationActivity.class);
			String type = "disclaimer";
			disclaimerIntent.putExtra("type", type);
			startActivity(disclaimerIntent);
			break;
		case R.id.agree_tv_declaration:
			Intent declarationIntent = new Intent(this, DeclarationActivity.class);
			startActivity(declarationIntent);
			break;
		}
	}
}
