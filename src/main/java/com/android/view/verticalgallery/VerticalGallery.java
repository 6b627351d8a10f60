/*
 * Wraps a FancyCoverFlow in a frame, turns it a quarter turn so it scrolls vertically, and can
 * advance it on a timer. startFlow posts message 0 to a Handler that moves one item forward, or
 * wraps to the first, and posts itself again after duration ms. stopFlow and detaching from the
 * window remove the pending message. A touch listener pauses the chain while a finger is down and
 * restarts it with an extra second of delay when the touch ends, but only if flow was on.
 */
package com.android.view.verticalgallery;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.android.nmc.R;

public class VerticalGallery extends FrameLayout {
	private FancyCoverFlow fancyCoverFlow;
	
	private boolean isFlow;
	
	/**
	 * Milliseconds between automatic advances. After a touch is released, the restart waits this
	 * plus 1000 ms, so the default 2500 gives 3500 ms.
	 */
	private long duration = 2500;
	
	private Handler handler;
	

	public VerticalGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public VerticalGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VerticalGallery(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		// Enabling static transformations makes the frame call getChildStaticTransformation for
		// its child, which applies the rotation.
		setStaticTransformationsEnabled(true);
		fancyCoverFlow = new FancyCoverFlow(context);
		fancyCoverFlow.setBackgroundColor(context.getResources().getColor(R.color.gray));
		
		fancyCoverFlow.setUnselectedAlpha(1.0f);
		fancyCoverFlow.setUnselectedSaturation(0.0f);
		// Unselected items are drawn at 80 percent scale with full alpha and no rotation.
		fancyCoverFlow.setUnselectedScale(0.8f);
		fancyCoverFlow.setMaxRotation(0);
		fancyCoverFlow.setScaleDownGravity(2);
		fancyCoverFlow.setActionDistance(Integer.MAX_VALUE);
		
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		
		addView(fancyCoverFlow, params);
		
		// Each message 0 advances the gallery one step and schedules the next, so one post starts
		// a chain that runs until the message is removed.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				int index = fancyCoverFlow.getSelectedItemPosition();
				int count = fancyCoverFlow.getCount();
				
				System.out.println("index" + index);
				// At the last item the selection jumps back to the first: with 5 items, index 4
				// goes to 0 rather than trying to move right.
				if(index == (count-1)) {
					fancyCoverFlow.setSelection(0);
				} else {
					
					// A simulated right key press moves to the next item through the cover flow's
					// own key handling.
					fancyCoverFlow.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					
				}
				sendEmptyMessageDelayed(0, duration);
			}
		};
		fancyCoverFlow.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent motionEvent) {
				int action = motionEvent.getAction();
				// A finger going down removes the pending message, which pauses the chain while
				// the user drags.
				if (action == MotionEvent.ACTION_DOWN) {
					handler.removeMessages(0);
				} else if (action == MotionEvent.ACTION_CANCEL
						|| action == MotionEvent.ACTION_UP) {
					// Restarts only when auto-advance was on before the touch, so a stopped
					// gallery stays stopped.
					if (isFlow) {
						//停顿1000ms之后，开始自动播放
						handler.sendEmptyMessageDelayed(0, duration + 1000L);
						isFlow = true;
					}
				}
				// Returning false lets the cover flow still handle the touch for its own
				// scrolling.
				return false;
			}
		});
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The child is measured with the height spec in both directions, so its unrotated width
		// equals the frame's height.
		getChildAt(0).measure(heightMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		Matrix matrix = t.getMatrix();
		// Turns the child 90 degrees about its center, so the horizontal cover flow scrolls
		// vertically.
		matrix.setRotate(90, child.getWidth()/2, child.getHeight()/2);
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Removing the pending message on detach keeps the handler from advancing a gallery that
		// is no longer in a window.
		if(isFlow) {
			stopFlow();
		}
	}
	
	public FancyCoverFlow getGallery() {
		return fancyCoverFlow;
	}
	
	public void startFlow() {
		// A chain already running is dropped first, so only one chain advances the gallery.
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
		isFlow = true;
	}
	
	public void stopFlow() {
		handler.removeMessages(0);
		isFlow = false;
	}
	
	public boolean isFlow() {
		return isFlow;
	}
	
	/**
	 * A new duration applies from the next post. A message already queued keeps its old delay.
	 */
	public void setDuration(long time) {
		duration = time;
	}
	
}
