/*
 * Shows either a legal notice or a disclaimer, chosen by the "type" extra of the starting intent.
 * In the disclaimer case it can also put a continue button behind an agree checkbox. onCreate
 * picks the view: no type gives the notice text, "disclaimer" gives the disclaimer alone, and any
 * other type also reveals the checkbox and button first. Continuing sends the user to login or to
 * the download manager, based on the cached user id, and then closes this screen.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.nmc.R;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.view.ActionbarDetail;

public class DeclarationActivity extends Activity {
	private ActionbarDetail declarBar;
	private TextView declar_content;
	private BtnMusicUtils btnMusic;
	private LinearLayout ll_disclaimer_content;
	private CheckBox myAgree;
	private Button btn_continue;
	private CacheManager cm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_declaration);
		
		cm = CacheManager.getInstance();
		btnMusic = new BtnMusicUtils(this);
		declarBar = (ActionbarDetail) findViewById(R.id.declar_bar);
		btn_continue = (Button) findViewById(R.id.declar_continue);
		myAgree = (CheckBox) findViewById(R.id.declar_checkBox);
		String type = getIntent().getStringExtra("type");
    	// An absent or empty extra means the plain legal notice. For example, type "disclaimer"
    	// shows the disclaimer only, while type "x" shows it with the agree controls made visible.
    	if(!TextUtils.isEmpty(type)){
    		if("disclaimer".equals(type)){
    			disclaimerCarView();
    		}else {
    			setUp();
    			disclaimerCarView();
    		}
    	}else {
    		disclaimerView();
		}
	}
	
	private void disclaimerView() {
		declarBar.setTitleText(getResources().getString(R.string.lagel_notic));
		declar_content = (TextView) findViewById(R.id.declar_content);
		declar_content.setVisibility(View.VISIBLE);
	}
	private void setUp() {
		myAgree.setVisibility(View.VISIBLE);
		btn_continue.setVisibility(View.VISIBLE);
	}


	/**
	 * Wires the agree checkbox so the continue button is enabled exactly while it is checked. The
	 * button's state before the first toggle comes from the layout.
	 */
	private void disclaimerCarView() {
		declarBar.setTitleText(getResources().getString(R.string.disclaimer));
		ll_disclaimer_content = (LinearLayout) findViewById(R.id.ll_disclaimer_content);
		ll_disclaimer_content.setVisibility(View.VISIBLE);
        myAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               if (isChecked) 
               {
                	btn_continue.setEnabled(true);
            		
				}else {
					btn_continue.setEnabled(false);
				}
            }
        });

		btn_continue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnMusic.playMusic();
				Intent intent = new Intent();
				// A stored user id of 0 or less counts as not logged in, and so does the default 0
				// when nothing is cached. That case sends the user to login with type "down".
				int userId = cm.getShare("userId", 0);
				if(userId <= 0){
					intent.putExtra("type", "down");
					intent.setClass(DeclarationActivity.this, LoginActivity.class);
				}else {
					intent.setClass(DeclarationActivity.this, DownLoadManagerActivity.class);
				}
				startActivity(intent);
				// Finishing removes the declaration from the back stack, so Back from the next
				// screen skips it.
				finish();
			}
		});
	}
}
