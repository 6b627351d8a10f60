/*
 * Builds and shows four kinds of centered dialogs on one Context: a loading prompt, a success
 * prompt, a download confirmation and a hotspot detail card. Each dialog is kept in its own field
 * so a later call can dismiss or update it. Each show method inflates a fresh layout into a new
 * Dialog with the FullHeightDialog style. If that dialog is already on screen, the call instead
 * dismisses it and returns without building a new one. The download dialog stores its package name
 * and picture URL in BaseConst before starting UserAgreeActivity, and the hotspot card loads its
 * picture from local storage through getBit.
 */
package com.android.nmc.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.model.HotdotDetail;
import com.android.nmc.R;
import com.android.nmc.activity.UserAgreeActivity;
import com.android.nmc.base.BaseConst;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class MyDialog {

	/**
	 * Each is null until its show method first runs; every dismiss method checks for null, so it
	 * does nothing before that.
	 */
	private Dialog downDlg, hotImgDlg, loadingDlg, successDlg;
	private Context context;

	public MyDialog(Context context) {
		this.context = context;

	}

	/**
	 * 加载数据提示框
	 */
	public void dismissLoadingdlg() {
		if (loadingDlg != null) {
			if (loadingDlg.isShowing()) {
				loadingDlg.dismiss();
			}
		}
	}

	public void showLoadingdlg(String loadingStr) {
		if (loadingDlg != null) {
			if (loadingDlg.isShowing()) {
				loadingDlg.dismiss();
				return;
			}
		}
		View view = View.inflate(context, R.layout.dlg_loading, null);
		loadingDlg = new Dialog(context, R.style.FullHeightDialog);

		loadingDlg.setContentView(view);

		loadingDlg.getWindow().setGravity(Gravity.CENTER);

		TextView tv_dlgloading_content = (TextView) view
				.findViewById(R.id.tv_dlgloading_content);
		tv_dlgloading_content.setText(loadingStr);

		// Back key and outside touches are both blocked, so only dismissLoadingdlg closes this
		// dialog.
		loadingDlg.setCancelable(false);
		loadingDlg.setCanceledOnTouchOutside(false);
		loadingDlg.show();
	}

	/**
	 * Swaps in a freshly inflated layout carrying the new text rather than editing the shown one;
	 * loadingDlg must already exist, so showLoadingdlg has to run first.
	 */
	public void updataLoadingdlg(String loadingStr) {
		View view = View.inflate(context, R.layout.dlg_loading, null);

		TextView tv_dlgloading_content = (TextView) view
				.findViewById(R.id.tv_dlgloading_content);
		tv_dlgloading_content.setText(loadingStr);

		loadingDlg.setContentView(view);
	}

	/**
	 * 成功提示框
	 */
	public void showSuccessDlg(String successTxt) {
		if (successDlg != null) {
			if (successDlg.isShowing()) {
				successDlg.dismiss();
				return;
			}
		}
		View view = View.inflate(context, R.layout.dlg_success, null);
		successDlg = new Dialog(context, R.style.FullHeightDialog);

		successDlg.setContentView(view);

		successDlg.getWindow().setGravity(Gravity.CENTER);

		TextView tv_success_text = (TextView) view
				.findViewById(R.id.success_text);
		tv_success_text.setText(successTxt);

		// As with the loading dialog, only dismissSuccessDlg can close it.
		successDlg.setCancelable(false);
		successDlg.setCanceledOnTouchOutside(false);
		successDlg.show();
	}

	public void dismissSuccessDlg() {
		if (successDlg != null) {
			if (successDlg.isShowing()) {
				successDlg.dismiss();
			}
		}
	}

	/**
	 * 下载提示框
	 */

	public void showDownDlg(final String packName, final String picUrl) {
		if (downDlg != null) {
			if (downDlg.isShowing()) {
				downDlg.dismiss();
				return;
			}
		}
		View view = View.inflate(context, R.layout.dlg_download, null);
		downDlg = new Dialog(context, R.style.FullHeightDialog);
		downDlg.setContentView(view);

		view.findViewById(R.id.dlg_down_btn_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						downDlg.dismiss();
					}
				});
		view.findViewById(R.id.dlg_down_btn_down).setOnClickListener(

				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Download button: package and picture URL are stored in BaseConst before
						// UserAgreeActivity starts with type disclaimer_car, so that screen can
						// read them; the dialog closes right after.
						Intent intent = new Intent();
						intent.putExtra("type", "disclaimer_car");
						intent.setClass(context, UserAgreeActivity.class);
						BaseConst.setDownPackage(packName, picUrl);
						context.startActivity(intent);
						downDlg.dismiss();
					}
				});
		downDlg.getWindow().setGravity(Gravity.CENTER);

		downDlg.setCancelable(true);
		downDlg.setCanceledOnTouchOutside(true);
		downDlg.show();
	}

	/**
	 * 热点启动图
	 */

	public void showhotImgdlg(HotdotDetail mDot) {

		if (hotImgDlg != null) {
			if (hotImgDlg.isShowing()) {
				hotImgDlg.dismiss();
				return;
			}
		}
		View view = View.inflate(context, R.layout.dlg_hotimg, null);
		hotImgDlg = new Dialog(context, R.style.FullHeightDialog);
		hotImgDlg.setContentView(view);

		ImageView btn_close = (ImageView) view
				.findViewById(R.id.hotimg_dlg_btn_close);

		ImageView hotImg = (ImageView) view.findViewById(R.id.dlg_hotimg_img);
		TextView hotTitle = (TextView) view
				.findViewById(R.id.dlg_hotimg_tv_title);
		TextView hotContent = (TextView) view
				.findViewById(R.id.dlg_hotimg_tv_content);

		hotTitle.setText(mDot.getName());
		hotContent.setText(mDot.getDetailDesc());
		// An empty or null picture name hides the image; otherwise the name is appended to
		// BaseConst's picture directory, e.g. that directory followed by a.png.
		if (TextUtils.isEmpty(mDot.getDetailPicUrl())) {
			hotImg.setVisibility(View.GONE);
		} else {
			hotImg.setImageBitmap(getBit(BaseConst.getPacturePath()
					+ mDot.getDetailPicUrl()));
		}

		btn_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hotImgDlg.dismiss();
			}
		});
		hotImgDlg.getWindow().setGravity(Gravity.CENTER);

		hotImgDlg.setCancelable(true);
		hotImgDlg.setCanceledOnTouchOutside(true);
		hotImgDlg.show();
	}

	/**
	 * Returns the bundled hotimg_icon bitmap when the path yields no drawable, such as a missing
	 * file, the decoded bitmap otherwise, and null if opening or decoding throws; the file is read
	 * twice, once to test it and once to decode it.
	 */
	private Bitmap getBit(String path) {
		try {
			Drawable drawable = Drawable.createFromPath(path);
			if (drawable == null) {
				return ((BitmapDrawable) context.getResources().getDrawable(
						R.drawable.hotimg_icon)).getBitmap();
			}
			Bitmap bit = null;
			File fi = new File(path);
			InputStream assetFile = new BufferedInputStream(
					new FileInputStream(fi));
			try {
				bit = BitmapFactory.decodeStream(assetFile);
				return bit;
			} catch (Exception e) {
			} finally {
				// Runs even after the return above, so the stream is closed on both success and
				// failure.
				assetFile.close();
			}
		} catch (Exception e) {
		}
		return null;
	}
}
