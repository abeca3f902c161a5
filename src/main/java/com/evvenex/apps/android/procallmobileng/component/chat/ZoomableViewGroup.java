/*
 * Turns pinch and drag gestures into one scale and translation applied to every child. Both
 * detectors see each touch, but the scroll detector is skipped while a pinch is in progress, so
 * pinching does not also pan. apply re-clamps the translation after every change.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/** Its content zoomed by two fingers (up to 4 times), moved by one while zoomed; a tap is told apart. */
public class ZoomableViewGroup extends FrameLayout
{
	private static final float MAX_SCALE = 4f;

	private float scale = 1f;
	private float translationX;
	private float translationY;
	@Nullable
	private Runnable clickListener;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ZoomableViewGroup(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// The factor multiplies the current scale, which is then clamped to 1..4: for
				// example, 3 × 1.5 = 4.5 becomes 4.
				scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				apply();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY)
			{
				// distanceX is the last position minus the current one, so subtracting it moves
				// the content with the finger.
				translationX -= distanceX;
				translationY -= distanceY;
				apply();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent event)
			{
				if (clickListener != null)
				{
					clickListener.run();
				}
				return true;
			}
		});
	}

	public void setOnClickListenerForZoomControl(@Nullable Runnable clickListener)
	{
		this.clickListener = clickListener;
	}

	/** The content keeps covering the view: it moves at most by what the zoom added at each side. */
	private void apply()
	{
		// For a child as wide as the view and scaled about its centre, scale 2 and width 1000
		// leave 500 px beyond each side, so translationX stays within -500..500. At scale 1 the
		// range is 0.
		float maxX = (scale - 1) * getWidth() / 2;
		float maxY = (scale - 1) * getHeight() / 2;
		translationX = Math.max(-maxX, Math.min(maxX, translationX));
		translationY = Math.max(-maxY, Math.min(maxY, translationY));
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			child.setScaleX(scale);
			child.setScaleY(scale);
			child.setTranslationX(translationX);
			child.setTranslationY(translationY);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress())
		{
			gestureDetector.onTouchEvent(event);
		}
		// Every touch is consumed here and never passed on to the children, so taps reach only the
		// runnable set through setOnClickListenerForZoomControl.
		return true;
	}
}
