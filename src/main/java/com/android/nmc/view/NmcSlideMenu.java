/*
 * Left-side sliding menu that attaches to an Activity's window and sends taps on its rows to the
 * app's screens. init wires the layout, the click sound and the title once per instance. onClick
 * plays the sound if it is enabled, reads the stored user id and starts the matching activity;
 * users without a positive id are sent to login from the account and message rows. setTitle and
 * msgUpdate read CacheManager preferences (the current package and the color theme), so callers
 * re-run them after those values change. banClick disables navigation from the choose-car row, and
 * the sound pool is released when the view leaves the window.
 */
package com.android.nmc.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.activity.ChooseCarActivity;
import com.android.nmc.activity.CollectionActivity;
import com.android.nmc.activity.DownLoadManagerActivity;
import com.android.nmc.activity.FeedBackActivity;
import com.android.nmc.activity.LoginActivity;
import com.android.nmc.activity.SettingCarActivity;
import com.android.nmc.activity.UserAccountActivity;
import com.android.nmc.activity.UserMessageActivity;
import com.android.view.slidemenu.SlidingMenu;

public class NmcSlideMenu extends SlidingMenu implements OnClickListener {
	private Context context;
	private TextView slide_title;
	/**
	 * Row containers; init registers this class as each one's click listener.
	 */
	private View layout_favorite, layout_feedback, layout_message,
			layout_choosecar, layout_download, layout_user;
	private TextView msg_update;
	private CacheManager cm;
	private TextView tv_favorite, tv_feedback, tv_message, tv_choosecar,
			tv_download, tv_user, tv_function;
	/**
	 * Pool for the click effect; music holds the sound id returned by load.
	 */
	private SoundPool sPool;
	private int music;

	/**
	 * Every constructor ends in init, which casts the context to Activity, so each needs an
	 * Activity context.
	 */
	public NmcSlideMenu(Activity activity, int slideStyle) {
		super(activity, slideStyle);
		init(activity);
	}

	public NmcSlideMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public NmcSlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NmcSlideMenu(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		setMode(LEFT);
		setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		setShadowWidthRes(R.dimen.shadow_width);
		setShadowDrawable(R.drawable.shadow);
		setBehindOffsetRes(R.dimen.slidingmenu_offset);
		setFadeDegree(0.35f);
		// SLIDING_WINDOW attaches to the whole window so all of its content slides; this cast is
		// why the context must be an Activity.
		attachToActivity((Activity) context, SlidingMenu.SLIDING_WINDOW);
		// Overrides the full-screen mode set above, so drags open the menu only from the screen
		// margin.
		setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		cm = CacheManager.getInstance();
		// Allows up to 10 simultaneous streams on the music stream; load works asynchronously and
		// returns the id that onClick plays.
		sPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
		music = sPool.load(context, R.raw.button_music, 1);
		View view = LayoutInflater.from(context).inflate(
				R.layout.activity_slide, null);
		slide_title = (TextView) view.findViewById(R.id.tv_title);
		setMenu(view);

		layout_user = view.findViewById(R.id.layout_user);
		layout_user.setOnClickListener(this);
		layout_choosecar = view.findViewById(R.id.layout_choose);
		layout_choosecar.setOnClickListener(this);
		layout_favorite = view.findViewById(R.id.layout_favorite);
		layout_favorite.setOnClickListener(this);
		view.findViewById(R.id.layout_function).setOnClickListener(this);
		layout_feedback = view.findViewById(R.id.layout_feedback);
		layout_feedback.setOnClickListener(this);
		layout_message = view.findViewById(R.id.layout_message);
		layout_message.setOnClickListener(this);
		msg_update = (TextView) view.findViewById(R.id.tv_update);
		view.findViewById(R.id.layout_about).setOnClickListener(this);

		layout_download = view.findViewById(R.id.layout_download);
		layout_download.setOnClickListener(this);
		// Looked up on the menu itself rather than on view, so these depend on setMenu having
		// already placed the layout under it.
		tv_favorite=(TextView)findViewById(R.id.layout_favorite_tv);
		tv_feedback=(TextView)findViewById(R.id.layout_feedback_tv);
		tv_message=(TextView)findViewById(R.id.layout_message_tv);
		tv_choosecar=(TextView)findViewById(R.id.layout_choose_tv);
		tv_download=(TextView)findViewById(R.id.layout_download_tv);
		tv_user=(TextView)findViewById(R.id.layout_user_tv);
		tv_function=(TextView)findViewById(R.id.layout_function_tv);
		// Needs slide_title and context, which are set above.
		setTitle();
	}

	/**
	 * Replaces the choose-car row's listener so a tap only toggles the menu; for that row the
	 * click sound and the ChooseCarActivity launch in onClick no longer run, and nothing here
	 * restores them.
	 */
	public void banClick() {
		layout_choosecar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	/**
	 * Uses the stored current_package up to its first underscore, so abc_def shows abc and a value
	 * without an underscore is used whole; an empty value or the string null falls back to
	 * Lamando.
	 */
	public void setTitle() {
		String carname = CacheManager.getInstance().getShare("current_package",
				null);
		if (TextUtils.isEmpty(carname) || "null".equals(carname)) {
			carname = "Lamando";
		} else {
			String str[] = carname.split("_");
			carname = str[0];
		}
		slide_title.setText(context.getString(R.string.slide_title, carname));
	}

	/**
	 * Applies the text style for the stored color to all seven row labels and colors the unread
	 * badge; a stored color matching none of the three constants leaves the styles and the badge
	 * background unchanged. A count of 3 shows the badge with 3; zero or less hides it.
	 */
	public void msgUpdate(int count) {
		int color=CacheManager.getInstance().getShare("color", 0);
		if(color==BaseConst.COLOR_BLUE){
			tv_favorite.setTextAppearance(getContext(), R.style.slide_textblue_style);
			tv_feedback.setTextAppearance(getContext(), R.style.slide_textblue_style);
			tv_message.setTextAppearance(getContext(), R.style.slide_textblue_style);
			tv_choosecar.setTextAppearance(getContext(), R.style.slide_textblue_style);
			tv_download.setTextAppearance(getContext(), R.style.slide_textblue_style);
			tv_user.setTextAppearance(getContext(), R.style.slide_textblue_style);
			tv_function.setTextAppearance(getContext(), R.style.slide_textblue_style);
		}else if(color==BaseConst.COLOR_GOLD){
			tv_favorite.setTextAppearance(getContext(), R.style.slide_textgold_style);
			tv_feedback.setTextAppearance(getContext(), R.style.slide_textgold_style);
			tv_message.setTextAppearance(getContext(), R.style.slide_textgold_style);
			tv_choosecar.setTextAppearance(getContext(), R.style.slide_textgold_style);
			tv_download.setTextAppearance(getContext(), R.style.slide_textgold_style);
			tv_user.setTextAppearance(getContext(), R.style.slide_textgold_style);
			tv_function.setTextAppearance(getContext(), R.style.slide_textgold_style);
		}else if(color==BaseConst.COLOR_RED){
			tv_favorite.setTextAppearance(getContext(), R.style.slide_textred_style);
			tv_feedback.setTextAppearance(getContext(), R.style.slide_textred_style);
			tv_message.setTextAppearance(getContext(), R.style.slide_textred_style);
			tv_choosecar.setTextAppearance(getContext(), R.style.slide_textred_style);
			tv_download.setTextAppearance(getContext(), R.style.slide_textred_style);
			tv_user.setTextAppearance(getContext(), R.style.slide_textred_style);
			tv_function.setTextAppearance(getContext(), R.style.slide_textred_style);
		}
		if (count > 0) {
			msg_update.setVisibility(View.VISIBLE);
			if(color==BaseConst.COLOR_BLUE){
				msg_update.setBackgroundResource(R.drawable.icon_blue);
			}else if(color==BaseConst.COLOR_GOLD){
				msg_update.setBackgroundResource(R.drawable.icon_gold);
			}else if(color==BaseConst.COLOR_RED){
				msg_update.setBackgroundResource(R.drawable.icon_red);
			}
			msg_update.setText(count + "");
		} else {
			msg_update.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The music preference defaults to true; play uses full left and right volume, priority 0,
		// no loop and normal rate.
		if (cm.getShare("music", true)) {
			sPool.play(music, 1, 1, 0, 0, 1);
		}
		// A stored id above 0 counts as logged in; the default 0 means no user.
		int userId = cm.getShare("userId", 0);
		switch (v.getId()) {
		case R.id.layout_user:
			if (userId > 0) {
				context.startActivity(new Intent(context, UserAccountActivity.class));
			} else {
				context.startActivity(new Intent(context, LoginActivity.class));
			}
			break;
		case R.id.layout_choose:
			Intent intent=new Intent(context, ChooseCarActivity.class);
			intent.putExtra("hasback", true);
			context.startActivity(intent);
			break;
		case R.id.layout_favorite:
			// Without a login only a reminder toast is added; CollectionActivity still opens
			// below.
			if(userId<=0){
				Toast.makeText(context, context.getResources().getString(R.string.login_remind), Toast.LENGTH_SHORT).show();
			}
			context.startActivity(new Intent(context, CollectionActivity.class));
			break;
		case R.id.layout_message:
			if (userId > 0) {
				context.startActivity(new Intent(context,
						UserMessageActivity.class));
			} else {
				context.startActivity(new Intent(context, LoginActivity.class));
			}
			break;
		case R.id.layout_feedback:
			context.startActivity(new Intent(context, FeedBackActivity.class));
			break;
		case R.id.layout_download:
			context.startActivity(new Intent(context, DownLoadManagerActivity.class));
			break;
		case R.id.layout_function:
			context.startActivity(new Intent(context, SettingCarActivity.class));
			break;
		case R.id.layout_about:
			// A new RegistDialog is created on each tap, so its already-showing check never sees
			// an earlier about dialog.
			new RegistDialog(context).showAboutdlg();
			break;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The window is gone with its activity, so the click sound is released with it.
		sPool.release();
	}
}
