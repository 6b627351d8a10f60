/*
 * Builds three centered, cancelable dialogs on one Context: a registration notice with an optional
 * call button, a two-button confirm prompt that reports the choice to a DialogImpl, and an about
 * box. Each dialog is held in its own field. Calling a show method while that dialog is visible
 * dismisses it and returns instead of opening another. The notice and the prompt share the
 * dialog_regist layout and give its know and call buttons different roles.
 */
package com.android.nmc.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.android.nmc.R;

public class RegistDialog {

	private Context context;
	private Dialog regDlg, sureDlg, aboutDlg;

	public RegistDialog(Context context) {
		this.context = context;
	}

	/**
	 * mContent fills the text; num is the number placed after tel: when the call button is
	 * pressed.
	 */
	public void showRegDlg(String mContent, boolean mType, final int type,
			final String num) {
		if (regDlg != null) {
			if (regDlg.isShowing()) {
				regDlg.dismiss();
				return;
			}
		}

		View view = View.inflate(context, R.layout.dialog_regist, null);
		TextView content = (TextView) view.findViewById(R.id.dlg_regist_txt);
		content.setText(mContent);
		regDlg = new Dialog(context, R.style.FullHeightDialog);
		regDlg.setContentView(view);

		Button btn_konw = (Button) view.findViewById(R.id.dlg_regist_know);
		Button btn_call = (Button) view.findViewById(R.id.dlg_regist_call);

		// With mType true there is one confirm button that finishes the host, so context must be
		// an Activity; otherwise the know button closes the dialog and the call button dials num.
		if (mType) {
			btn_konw.setText("确定");
			btn_call.setVisibility(View.GONE);
			btn_konw.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((Activity) context).finish();
				}
			});
		} else {
			btn_konw.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					regDlg.dismiss();
				}
			});
			btn_call.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_CALL places the call directly and needs the CALL_PHONE permission;
					// without it the dialer opens with the number.
					Intent intent = new Intent(context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
							== PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri
							.parse("tel:" + num));
					context.startActivity(intent);
				}
			});
		}
		regDlg.getWindow().setGravity(Gravity.CENTER);

		regDlg.setCancelable(true);
		regDlg.setCanceledOnTouchOutside(true);
		regDlg.show();
	}

	public void showSuredlg(String content, final DialogImpl inter,
			String sureStr, String cancelStr) {
		if (sureDlg != null) {
			if (sureDlg.isShowing()) {
				sureDlg.dismiss();
				return;
			}
		}
		// Same layout as the registration notice: the know button becomes confirm and the call
		// button becomes cancel, labeled by sureStr and cancelStr.
		View view = View.inflate(context, R.layout.dialog_regist, null);
		sureDlg = new Dialog(context, R.style.FullHeightDialog);

		sureDlg.setContentView(view);

		sureDlg.getWindow().setGravity(Gravity.CENTER);

		TextView tv_dlgprompt_content = (TextView) view
				.findViewById(R.id.dlg_regist_txt);
		tv_dlgprompt_content.setText(content);

		Button btn_dlgprompt_determine = (Button) view
				.findViewById(R.id.dlg_regist_know);
		btn_dlgprompt_determine.setText(sureStr);
		btn_dlgprompt_determine.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// inter may be null, in which case the button only closes the dialog; the callback
				// receives null and runs before the dismissal.
				if (inter != null) {
					inter.determine(null);
				}
				sureDlg.dismiss();
			}
		});

		Button btn_dlgprompt_cancel = (Button) view
				.findViewById(R.id.dlg_regist_call);
		btn_dlgprompt_cancel.setText(cancelStr);
		btn_dlgprompt_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (inter != null) {
					inter.cancel(null);
				}
				sureDlg.dismiss();
			}
		});

		// Back key and outside taps close the prompt without calling either DialogImpl method.
		sureDlg.setCanceledOnTouchOutside(true);
		sureDlg.setCancelable(true);
		sureDlg.show();
	}

	/**
	 * Does nothing if the prompt was never shown or is already closed.
	 */
	public void closeSureDlg() {
		if (sureDlg != null) {

			if (sureDlg.isShowing()) {
				sureDlg.dismiss();
			}
		}
	}

	public void showAboutdlg() {
		if (aboutDlg != null) {
			if (aboutDlg.isShowing()) {
				aboutDlg.dismiss();
				return;
			}
		}
		View view = View.inflate(context, R.layout.dlg_about, null);
		aboutDlg = new Dialog(context, R.style.FullHeightDialog);

		aboutDlg.setContentView(view);

		aboutDlg.getWindow().setGravity(Gravity.CENTER);

		// The about layout reuses the dlg_regist_know id for its close button.
		Button btn_dlgprompt_determine = (Button) view
				.findViewById(R.id.dlg_regist_know);

		btn_dlgprompt_determine.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				aboutDlg.dismiss();
			}
		});

		aboutDlg.setCanceledOnTouchOutside(true);
		aboutDlg.setCancelable(true);
		aboutDlg.show();
	}
}
