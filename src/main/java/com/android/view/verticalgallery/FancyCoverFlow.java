package com.android.view.verticalgallery;

import android.content.Context;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery whose unselected items are drawn smaller, by the unselected scale, about their centres;
 * the Gallery itself fades them by the unselected alpha. The other effect settings are kept as
 * given and not drawn.
 */
@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {
	private float unselectedScale = 1.0f;
	private float unselectedSaturation;
	private int maxRotation;
	private float scaleDownGravity;
	private int actionDistance;

	public FancyCoverFlow(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public void setUnselectedScale(float unselectedScale) {
		this.unselectedScale = unselectedScale;
		invalidate();
	}

	public void setUnselectedSaturation(float unselectedSaturation) {
		this.unselectedSaturation = unselectedSaturation;
	}

	public void setMaxRotation(int maxRotation) {
		this.maxRotation = maxRotation;
	}

	public void setScaleDownGravity(float scaleDownGravity) {
		this.scaleDownGravity = scaleDownGravity;
	}

	public void setActionDistance(int actionDistance) {
		this.actionDistance = actionDistance;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		super.getChildStaticTransformation(child, t);
		if (child != getSelectedView() && unselectedScale != 1.0f) {
			t.getMatrix().setScale(unselectedScale, unselectedScale,
					child.getWidth() / 2f, child.getHeight() / 2f);
		}
		return true;
	}
}
