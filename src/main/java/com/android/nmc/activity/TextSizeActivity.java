/*
 * Lets the user pick small, normal or big text and stores the choice under "text_size" through
 * CacheManager. init checks the radio button that matches the stored value, which defaults to
 * TEXT_NORMAL when nothing is saved. Only after that does it attach the change listener, so the
 * initial setChecked neither plays the click sound nor writes the value back.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.manager.CacheManager;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;

public class TextSizeActivity extends Activity {
	private CacheManager cm;
	private BtnMusicUtils btnMusic;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_size);
		btnMusic = new BtnMusicUtils(this);
		init();
	}

	private void init() {
		RadioGroup mText = (RadioGroup) findViewById(R.id.textsize_radioGroup1);
		cm = CacheManager.getInstance();
		RadioButton mButtonSmall = (RadioButton) findViewById(R.id.textsize_small);
		RadioButton mButtonNormal = (RadioButton) findViewById(R.id.textsize_normal);
		RadioButton mButtonBig = (RadioButton) findViewById(R.id.textsize_big);
		int textSize = cm.getShare("text_size", BaseConst.TEXT_NORMAL);
		// A stored value that matches none of the three constants leaves every button unchecked.
		switch(textSize) {
		case BaseConst.TEXT_SMALL:
			mButtonSmall.setChecked(true);
			break;
		case BaseConst.TEXT_NORMAL:
			mButtonNormal.setChecked(true);
			break;
		case BaseConst.TEXT_BIG:
			mButtonBig.setChecked(true);
			break;
		}
		mText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						btnMusic.playMusic();
						// Each change plays the click sound and then overwrites the saved size; an
						// id other than the three buttons saves nothing.
						switch (checkedId) {
						case R.id.textsize_small:
							cm.putShare("text_size", BaseConst.TEXT_SMALL);
							break;
						case R.id.textsize_normal:
							cm.putShare("text_size", BaseConst.TEXT_NORMAL);
							break;
						case R.id.textsize_big:
							cm.putShare("text_size", BaseConst.TEXT_BIG);
							break;
						default:
							break;
						}
					}
				});
	}
}
