/*
 * Stacks three rows vertically in code. The first is a bar with a back arrow, a centered title, a
 * search icon and an AR icon; below it come a 2px divider and a Searchbar that starts GONE. The
 * search icon toggles the Searchbar. The AR icon opens ImageTargets only when a "current_package"
 * value is cached, and otherwise shows a toast. The arrow plays the click sound and finishes the
 * hosting Activity unless setonBackClick replaces it. Every icon tap goes through BtnMusicUtils,
 * which itself checks the cached "music" flag.
 */
package com.android.nmc.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;
import com.qualcomm.vuforia.samples230.VuforiaSamples.app.ImageTargets.ImageTargets;

public class ActionbarDir extends LinearLayout {

	private ImageView actionbar_back;
	private TextView title;
	/**
	 * Gives the search icon an id so the AR icon can be placed LEFT_OF it.
	 */
	private static final int SEARCH_ID = 1;
	private static final int LINE_ID = 2;
	private String text;
	private Context contxt;
	private Searchbar searchbar;
	private CacheManager cm;
	private BtnMusicUtils btnMusic;

	/**
	 * Reads only the title from the ActionbarDetail styleable; no favorite attribute is used here.
	 */
	public ActionbarDir(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray atr = context
				.obtainStyledAttributes(attrs, R.styleable.ActionbarDetail);
		text = atr.getString(R.styleable.ActionbarDetail_title);
		atr.recycle();
		init(context);
	}

	public ActionbarDir(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray atr = context
				.obtainStyledAttributes(attrs, R.styleable.ActionbarDetail);
		text = atr.getString(R.styleable.ActionbarDetail_title);
		atr.recycle();
		init(context);

	}

	/**
	 * With no attributes, text stays null and the title starts empty.
	 */
	public ActionbarDir(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {

		cm = CacheManager.getInstance();
		btnMusic = new BtnMusicUtils(context);

		// Only the bar row gets a fixed height, taken from actionbar_height; the outer vertical
		// layout just stacks the rows.
		LayoutParams p_close = new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) context.getResources().getDimension(
						R.dimen.actionbar_height));
		contxt = context;
		this.setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		RelativeLayout container = new RelativeLayout(context);
		container.setLayoutParams(p_close);
		actionbar_back = new ImageView(context);
		
		// A cached color that matches none of the three constants leaves the arrow without an
		// image.
		int color = CacheManager.getInstance().getShare("color", 0);

		if (color == BaseConst.COLOR_BLUE) {
			actionbar_back.setImageResource(R.drawable.icon_left_blue);
		} else if (color == BaseConst.COLOR_GOLD) {
			actionbar_back.setImageResource(R.drawable.icon_left_gold);
		} else if (color == BaseConst.COLOR_RED) {
			actionbar_back.setImageResource(R.drawable.icon_left_red);
		}
		// Casts contxt to Activity, so the view must be built with an Activity context. contxt is
		// assigned above, before any click can occur.
		actionbar_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnMusic.playMusic();
				((Activity) contxt).finish();
			}
		});
		android.widget.RelativeLayout.LayoutParams p_back = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		p_back.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p_back.addRule(RelativeLayout.CENTER_VERTICAL);

		int padding = (int) contxt.getResources().getDimension(
				R.dimen.actionbar_padding);
		actionbar_back.setPadding(padding, 0, padding, 0);
		container.addView(actionbar_back, p_back);

		title = new TextView(context);
		title.setText(TextUtils.isEmpty(text) ? "" : text);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
				.getDimension(R.dimen.main_textsize));
		title.setTextColor(context.getResources()
				.getColor(R.color.main_textcolor));
		// The title is centered in the row and has no RIGHT_OF or LEFT_OF bounds against the
		// icons.
		RelativeLayout.LayoutParams p_title = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		p_title.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.addView(title, p_title);

		ImageView iv_search = new ImageView(context);
		iv_search.setId(SEARCH_ID);
		iv_search.setImageResource(R.drawable.search);
		android.widget.RelativeLayout.LayoutParams p_search = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		p_search.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		// The right margin equals the arrow's padding, so both ends of the bar have the same
		// inset.
		p_search.rightMargin = (int) context.getResources().getDimension(
				R.dimen.actionbar_padding);
		iv_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnMusic.playMusic();
				// If the searchbar is visible, it is closed through its own finishSearchbar; if
				// hidden, it is simply made visible.
				if (searchbar.getVisibility() == View.VISIBLE) {
					searchbar.finishSearchbar();
				} else {
					searchbar.setVisibility(View.VISIBLE);
				}
			}
		});
		container.addView(iv_search, p_search);

		ImageView iv_ar = new ImageView(context);
		iv_ar.setImageResource(R.drawable.ar);
		android.widget.RelativeLayout.LayoutParams p_ar = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		p_ar.addRule(RelativeLayout.LEFT_OF, SEARCH_ID);
		p_ar.rightMargin = (int) context.getResources().getDimension(
				R.dimen.actionbar_padding);
		iv_ar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				btnMusic.playMusic();
				// An empty value and the literal text "null" both count as no package.
				String current_pkg = cm
						.getShare("current_package", null);
				if (TextUtils.isEmpty(current_pkg)
						|| "null".equals(current_pkg)) {
					Toast.makeText(contxt, "请先下载车型包！", Toast.LENGTH_SHORT)
							.show();
				} else {
					// ImageTargets is launched with the same context that the back click casts to
					// Activity.
					contxt.startActivity(new Intent(contxt, ImageTargets.class));
				}
			}
		});
		container.addView(iv_ar, p_ar);

		// The row is added first, then the divider, then the searchbar, so the searchbar opens
		// below the divider.
		this.addView(container);
		View line = new View(context);
		line.setId(LINE_ID);
		line.setBackgroundColor(context.getResources().getColor(
				R.color.line_color));
		// The divider is 2 raw pixels high, not scaled for density.
		LayoutParams p_line = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
		this.addView(line, p_line);
		searchbar = new Searchbar(context);
		LayoutParams p_searchbar = new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) context.getResources().getDimension(R.dimen.search_height));
		// Starts GONE, so it takes no space until the search icon shows it.
		searchbar.setVisibility(View.GONE);
		this.addView(searchbar, p_searchbar);
	}

	/**
	 * Returns the searchbar built in init, which starts GONE until shown.
	 */
	public Searchbar getSearchbar() {
		return searchbar;
	}

	/**
	 * Replaces the default handler entirely, so the click sound and finish() no longer run unless
	 * the new listener does them.
	 */
	public void setonBackClick(OnClickListener l) {
		actionbar_back.setOnClickListener(l);
	}

	public void setTitleText(String mytitle) {
		title.setText(mytitle);
	}
}
