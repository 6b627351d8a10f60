package com.android.nmc.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Swipe-to-delete row: the main view fills the row and a 删除 button waits just past its right
 * edge. Sliding in scrolls the row left by the button's width so the button shows; sliding out
 * scrolls it back. The list that holds the rows reads the swipes and calls slideIn / slideOut, so
 * taps still reach the list as item clicks.
 */
public class SlideView extends ViewGroup {
	/** Delete button hidden. */
	public static final int STATE_CLOSE = 1;
	/** Delete button shown. */
	public static final int STATE_OPEN = 3;

	private static final int DELETE_WIDTH_DIP = 70;
	private static final int DURATION = 200;

	private View mainView;
	private TextView btnDelete;
	private int deleteWidth;
	private int state = STATE_CLOSE;
	private Scroller scroller;
	private onSlideListener slideListener;
	private onDelListener delListener;

	public SlideView(Context context) {
		super(context);
		scroller = new Scroller(context);
		deleteWidth = (int) (DELETE_WIDTH_DIP * context.getResources().getDisplayMetrics().density + 0.5f);
		btnDelete = new TextView(context);
		btnDelete.setText("删除");
		btnDelete.setTextColor(Color.WHITE);
		btnDelete.setBackgroundColor(Color.RED);
		btnDelete.setGravity(Gravity.CENTER);
		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delListener != null) {
					delListener.ondel();
				}
			}
		});
		addView(btnDelete);
	}

	/**
	 * The width a row takes when it spans the screen.
	 */
	public static int getExactlyWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Puts view in the row, to the left of the delete button, replacing any earlier main view.
	 */
	public void addMainView(View view) {
		if (mainView != null) {
			removeView(mainView);
		}
		mainView = view;
		addView(view, 0);
	}

	public int getState() {
		return state;
	}

	/**
	 * Restores a state at once, without animation or callback; anything but 3 closes the row.
	 */
	public void slide(int state) {
		scroller.forceFinished(true);
		this.state = state == STATE_OPEN ? STATE_OPEN : STATE_CLOSE;
		scrollTo(this.state == STATE_OPEN ? deleteWidth : 0, 0);
	}

	/**
	 * Shows the delete button and reports state 3.
	 */
	public void slideIn(boolean smooth) {
		moveTo(deleteWidth, smooth);
		setState(STATE_OPEN);
	}

	/**
	 * Hides the delete button and reports state 1.
	 */
	public void slideOut(boolean smooth) {
		moveTo(0, smooth);
		setState(STATE_CLOSE);
	}

	public void setonSlideListener(onSlideListener listener) {
		slideListener = listener;
	}

	public void setonDelListener(onDelListener listener) {
		delListener = listener;
	}

	private void setState(int newState) {
		state = newState;
		if (slideListener != null) {
			slideListener.onslide(newState);
		}
	}

	private void moveTo(int x, boolean smooth) {
		scroller.forceFinished(true);
		if (smooth) {
			scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, DURATION);
			invalidate();
		} else {
			scrollTo(x, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? getExactlyWidth(getContext()) : MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		if (mainView != null) {
			mainView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					getChildMeasureSpec(heightMeasureSpec, 0, mainView.getLayoutParams().height));
			height = mainView.getMeasuredHeight();
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		btnDelete.measure(MeasureSpec.makeMeasureSpec(deleteWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		if (mainView != null) {
			mainView.layout(0, 0, width, b - t);
		}
		btnDelete.layout(width, 0, width + deleteWidth, b - t);
	}

	public interface onSlideListener {
		/**
		 * @param state 1 closed or 3 delete shown
		 */
		void onslide(int state);
	}

	public interface onDelListener {
		void ondel();
	}
}
