package com.android.nmc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 快速索引条: the letters A to Z stacked down the side of the city list. Touching or dragging over
 * a letter reports it; lifting the finger reports the end.
 */
public class SeekBar_Right extends View {
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Index of the letter last reported, or -1 when no finger is down. */
	private int touched = -1;
	private OnclickViewRight listener;

	public SeekBar_Right(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SeekBar_Right(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SeekBar_Right(Context context) {
		super(context);
		init();
	}

	private void init() {
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnclickViewRight(OnclickViewRight listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = (float) getHeight() / LETTERS.length;
		// The letters fill their rows, up to 14 dp high.
		paint.setTextSize(Math.min(cell * 0.8f, 14 * getResources().getDisplayMetrics().density));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == touched ? Color.BLACK : Color.GRAY);
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 1) - (cell - paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touched = -1;
			invalidate();
			if (listener != null) {
				listener.onRelease();
			}
			return true;
		}
		int index = getHeight() <= 0 ? 0 : (int) (event.getY() * LETTERS.length / getHeight());
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		// A move within the same letter is not reported again.
		if (action == MotionEvent.ACTION_DOWN || index != touched) {
			touched = index;
			invalidate();
			if (listener != null) {
				listener.onLetter(LETTERS[index]);
			}
		}
		return true;
	}

	public interface OnclickViewRight {
		/** The finger is lifted. */
		void onRelease();

		/** The finger is down on, or moved onto, this letter. */
		void onLetter(String letter);
	}
}
