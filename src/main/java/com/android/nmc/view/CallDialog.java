/*
 * A dialog showing the activity_call layout, which has a cancel text, a call image and a message
 * text. It forwards the two taps to an OnCallListener set through setOnClick.
 */
package com.android.nmc.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.nmc.R;

public class CallDialog extends Dialog {

	public CallDialog(Context context) {
		super(context);
		this.context = context;
		// The content view must be set before setUpView runs, since findViewById searches inside
		// it.
		this.setContentView(R.layout.activity_call);
		setUpView();
	}

	public CallDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		this.setContentView(R.layout.activity_call);
		setUpView();
	}

	public interface OnCallListener {
		void onCancel();

		void onCall();
	}

	Context context;
	OnCallListener onCallListener;
	TextView tv_call_txt;

	/**
	 * The tap handlers read this field at click time, so any listener set before the first tap is
	 * the one used.
	 */
	public void setOnClick(OnCallListener onCallListener) {
		this.onCallListener = onCallListener;
	}

	public void setUpView() {
		TextView tv_call_cancel = (TextView) findViewById(R.id.tv_call_cancel);
		ImageView iv_call = (ImageView) findViewById(R.id.iv_call);
		tv_call_txt = (TextView)findViewById(R.id.tv_call_txt);
		tv_call_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Calls the listener directly, so setOnClick must have been called before the
				// buttons are used.
				onCallListener.onCancel();
			}
		});
		iv_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onCallListener.onCall();
			}
		});
	}
	
	/**
	 * Replaces the message text of the view found in setUpView.
	 */
	public void setText(String text){
		tv_call_txt.setText(text);
	}
}
