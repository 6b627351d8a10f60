/*
 * Centered progress dialog in the progressdialog style whose layout shows a single message line;
 * the one-argument constructor inflates the layout and starts with an empty message.
 */
package com.android.nmc.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.android.nmc.R;

/**
 * 自定义进度框
 */
public class ProgressDialogBar extends Dialog {

	private String message = "";
	private TextView progress_msg;

	public ProgressDialogBar(Context context, int theme) {
		super(context, R.style.progressdialog);
	}

	public ProgressDialogBar(Context context) {
		super(context, R.style.progressdialog);
		init(context);
		setmessage(message);
	}

	public void init(Context context) {
		this.getWindow().getAttributes().gravity = Gravity.CENTER;
		this.setContentView(R.layout.progressdialog_layout);
		this.getWindow().getAttributes().height = 200;
		this.getWindow().getAttributes().width = 200;
	}

	/**
	 * Looks up the view on each call, so it works only after init has set the content view.
	 */
	public void setmessage(String message) {
		progress_msg = (TextView) this.findViewById(R.id.progress_msg);
		progress_msg.setText(message);

	}
}
