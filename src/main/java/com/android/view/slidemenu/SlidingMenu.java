package com.android.view.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Side menu behind an activity's window. Attached, it holds the window's content in a frame above
 * the menu; opening shifts that frame right so the menu shows, leaving behindOffset pixels of the
 * content visible with the shadow drawn along its edge. A tap on that strip closes the menu, and
 * a swipe to the right opens it, from anywhere or only from the left margin as the touch mode says.
 */
public class SlidingMenu extends FrameLayout {
	/** The menu is on the left, the only side there is. */
	public static final int LEFT = 0;
	/** A swipe opens the menu only when it starts near the left edge. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A swipe anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** The whole window, title included, slides. */
	public static final int SLIDING_WINDOW = 0;

	private static final int MARGIN_DIP = 30;

	private FrameLayout menuFrame;
	private FrameLayout contentFrame;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private int behindOffset;
	/** How far the menu is dimmed while it opens; an open or closed menu is not dimmed. */
	private float fadeDegree;
	private boolean menuShowing;
	private boolean tracking;
	private float downX, downY;
	private int touchSlop;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		menuFrame = new FrameLayout(context);
		menuFrame.setVisibility(View.INVISIBLE);
		addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentFrame = new FrameLayout(context);
		addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public SlidingMenu(Activity activity, int slideStyle) {
		this(activity, null);
		attachToActivity(activity, slideStyle);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	@SuppressWarnings("deprecation")
	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/**
	 * The width of content left in view when the menu is open; the menu takes the rest.
	 */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		menuFrame.setPadding(0, 0, behindOffset, 0);
		if (menuShowing) {
			contentFrame.setTranslationX(getWidth() - behindOffset);
		}
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	/**
	 * Moves the activity's window content into this menu, above the menu frame, and puts this in
	 * its place. Only the whole window slides, so slideStyle is always taken as SLIDING_WINDOW.
	 * A menu that is already attached stays where it is.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		if (getParent() != null) {
			return;
		}
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View above = decor.getChildAt(0);
		decor.removeView(above);
		contentFrame.addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The window background stays on the decor, so the content takes a copy to hide the menu.
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();
		if (background != 0) {
			contentFrame.setBackgroundResource(background);
		}
		decor.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Puts view in the menu frame, replacing the previous menu.
	 */
	public void setMenu(View view) {
		menuFrame.removeAllViews();
		menuFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Opens the menu when it is closed and closes it when it is open.
	 */
	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	/**
	 * Closes the menu, so the content fills the window again.
	 */
	public void showContent() {
		menuShowing = false;
		contentFrame.setTranslationX(0);
		menuFrame.setVisibility(View.INVISIBLE);
		invalidate();
	}

	private void showMenu() {
		menuShowing = true;
		menuFrame.setVisibility(View.VISIBLE);
		contentFrame.setTranslationX(getWidth() - behindOffset);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (menuShowing) {
			contentFrame.setTranslationX(w - behindOffset);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (menuShowing && shadowDrawable != null && shadowWidth > 0) {
			int left = (int) contentFrame.getTranslationX();
			shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	/**
	 * When open, every touch on the visible content is taken; when closed, a swipe to the right is
	 * taken once it passes the touch slop, if it started where the touch mode allows.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			if (menuShowing) {
				tracking = downX >= contentFrame.getTranslationX();
			} else {
				tracking = touchModeAbove == TOUCHMODE_FULLSCREEN
						|| downX < MARGIN_DIP * getResources().getDisplayMetrics().density;
			}
			return menuShowing && tracking;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			return tracking && !menuShowing && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!tracking) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			tracking = false;
			if (menuShowing) {
				showContent();
			} else if (ev.getX() - downX > touchSlop) {
				showMenu();
			}
		} else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
			tracking = false;
		}
		return true;
	}
}
