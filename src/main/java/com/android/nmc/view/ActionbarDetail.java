/*
 * Builds a white title bar in code: a back arrow on the left, a single-line title between it and a
 * favorite star on the right, and a 2px divider along the bottom. The arrow icon is chosen from
 * the "color" value cached in CacheManager, and it changes again whenever BackgroundSelectActivity
 * invokes the color callback registered here. Tapping the arrow plays the click sound and finishes
 * the hosting Activity, unless setonBackClick replaces that handler. The remaining public methods
 * change the title, the star's visibility and checked state, and the arrow color after
 * construction.
 */
package com.android.nmc.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.activity.BackgroundSelectActivity;
import com.android.nmc.utils.BaseUtils;
import com.android.nmc.utils.BtnMusicUtils;

public class ActionbarDetail extends RelativeLayout {

	private ImageView actionbar_back;
	private FavoriteStar cb_favorite;
	private TextView title;
	private String text;
	private boolean show_favorite;
	private Context contxt;
	private BtnMusicUtils btnMusic;

	CacheManager mCache;

	public ActionbarDetail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray atr = context
				.obtainStyledAttributes(attrs, R.styleable.ActionbarDetail);
		text = atr.getString(R.styleable.ActionbarDetail_title);
		// When the show_favorite attribute is absent, the star is shown.
		show_favorite = atr.getBoolean(R.styleable.ActionbarDetail_show_favorite, true);
		atr.recycle();
		init(context);
	}

	public ActionbarDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray atr = context
				.obtainStyledAttributes(attrs, R.styleable.ActionbarDetail);
		text = atr.getString(R.styleable.ActionbarDetail_title);
		show_favorite = atr.getBoolean(R.styleable.ActionbarDetail_show_favorite, true);
		atr.recycle();
		init(context);

	}

	/**
	 * This constructor reads no attributes, so text stays null and the title starts empty.
	 * show_favorite keeps its field default of false, so the star stays invisible until
	 * showFavorite(true) is called.
	 */
	public ActionbarDetail(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Must run after the attribute fields are set, because it reads text and show_favorite. The
	 * context is cast to Activity here and again in the back click, so it must be an Activity.
	 */
	private void init(Context context) {

		contxt = context;

		DisplayMetrics metric = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		float width = metric.scaledDensity;

		// The callback swaps only the back arrow, and only for the three known color constants;
		// any other value leaves the current image. The star keeps the drawable chosen when it was
		// constructed.
		BackgroundSelectActivity
				.setUpdateBackground(new BackgroundSelectActivity.UpdateBackground() {

					@Override
					public void updateInfo(int color) {

						switch (color) {
						case BaseConst.COLOR_RED:

							actionbar_back.setImageResource(R.drawable.icon_left_red);
							break;
						case BaseConst.COLOR_BLUE:

							actionbar_back.setImageResource(R.drawable.icon_left_blue);
							break;
						case BaseConst.COLOR_GOLD:
							
							actionbar_back.setImageResource(R.drawable.icon_left_gold);
							break;
						}
					}
				});
		mCache = CacheManager.getInstance();
		btnMusic = new BtnMusicUtils(context);

		setBackgroundColor(Color.WHITE);
		actionbar_back = new ImageView(context);
		
		// A cached value that matches none of the three constants leaves the arrow without an
		// image.
		int color = CacheManager.getInstance().getShare("color", 0);

		if (color == BaseConst.COLOR_BLUE) {
			actionbar_back.setImageResource(R.drawable.icon_left_blue);
		} else if (color == BaseConst.COLOR_GOLD) {
			actionbar_back.setImageResource(R.drawable.icon_left_gold);
		} else if (color == BaseConst.COLOR_RED) {
			actionbar_back.setImageResource(R.drawable.icon_left_red);
		}
		// The fixed ids let the title's RIGHT_OF and LEFT_OF rules refer to the arrow and the
		// star. Both ids must be set before those rules are built, because getId() is read at that
		// moment.
		actionbar_back.setId(1234);
		actionbar_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnMusic.playMusic();
				((Activity) contxt).finish();
			}
		});
		// The arrow fills the bar's height, and the horizontal padding below widens its tap area.
		android.widget.RelativeLayout.LayoutParams p_back = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		p_back.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p_back.addRule(RelativeLayout.CENTER_VERTICAL);

		int padding = (int) contxt.getResources().getDimension(
				R.dimen.actionbar_padding);
		actionbar_back.setPadding(padding, 0, padding, 0);
		this.addView(actionbar_back, p_back);

		cb_favorite = new FavoriteStar(context);
		android.widget.RelativeLayout.LayoutParams p_cb = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p_cb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		p_cb.addRule(RelativeLayout.CENTER_VERTICAL);
		// INVISIBLE keeps the star's layout space, so the title's LEFT_OF bound does not move when
		// the star is hidden.
		cb_favorite.setVisibility(show_favorite ? View.VISIBLE : View.INVISIBLE);

		cb_favorite.setPadding(0, 0, padding, 0);

		cb_favorite.setId(1235);
		title = new TextView(context);
		title.setText(TextUtils.isEmpty(text) ? "" : text);
		title.setSingleLine();
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
				.getDimension(R.dimen.main_textsize));
		title.setTextColor(context.getResources()
				.getColor(R.color.main_textcolor));
		title.setGravity(Gravity.CENTER);
		LayoutParams p_title = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Margins of 10dp on the left and 20dp on the right, converted by BaseUtils.dip2px, keep
		// the text clear of the arrow and the star.
		p_title.setMargins(BaseUtils.dip2px(context, 10), 0,
				BaseUtils.dip2px(context, 20), 0);
		p_title.addRule(RelativeLayout.CENTER_IN_PARENT);
		p_title.addRule(RelativeLayout.RIGHT_OF, actionbar_back.getId());

		p_title.addRule(RelativeLayout.LEFT_OF, cb_favorite.getId());

		// The title is added before the star; this works because RelativeLayout resolves LEFT_OF
		// by id, not by child order.
		this.addView(title, p_title);
		this.addView(cb_favorite, p_cb);
		View line = new View(context);
		line.setBackgroundColor(context.getResources().getColor(
				R.color.line_color));
		// The divider height is 2 raw pixels and is not scaled for density.
		LayoutParams p_line = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
		p_line.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(line, p_line);
	}

	/**
	 * Replaces the default handler entirely, so the click sound and finish() no longer run unless
	 * the new listener does them itself.
	 */
	public void setonBackClick(OnClickListener l) {
		actionbar_back.setOnClickListener(l);
	}

	public void setTitleText(String mytitle) {
		title.setText(mytitle);
	}

	/**
	 * Same INVISIBLE rule as at construction, so hiding the star never shifts the title.
	 */
	public void showFavorite(boolean show) {
		cb_favorite.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * setChecked fires the star's change listener when the state differs, and that listener plays
	 * the click sound.
	 */
	public void setFavoriteSate(boolean state) {
		cb_favorite.setChecked(state);
	}

	public boolean getFavoriteSate() {
		return cb_favorite.isChecked();
	}

	/**
	 * Applies the same three-way mapping as the registered callback, for callers that switch color
	 * directly; unmatched values keep the current image.
	 */
	public void changeImg(int color) {
		if (color == BaseConst.COLOR_BLUE) {
			actionbar_back.setImageResource(R.drawable.icon_left_blue);
		} else if (color == BaseConst.COLOR_GOLD) {
			actionbar_back.setImageResource(R.drawable.icon_left_gold);
		} else if (color == BaseConst.COLOR_RED) {
			actionbar_back.setImageResource(R.drawable.icon_left_red);
		}
	}
}
