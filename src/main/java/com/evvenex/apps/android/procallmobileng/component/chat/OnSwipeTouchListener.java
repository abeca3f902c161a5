/*
 * Feeds each touch to a GestureDetector and turns a fling into onSwipeLeft or onSwipeRight, which
 * subclasses override; both do nothing here.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** Tells a fast horizontal swipe over the view, to the left or to the right. */
public class OnSwipeTouchListener implements View.OnTouchListener
{
	/** The least distance (px) and speed (px/s) of a swipe. */
	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context)
	{
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent event)
			{
				// Claiming the down event makes the view receive the rest of the gesture, so a
				// fling can be seen.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY)
			{
				float distanceX = start != null ? end.getX() - start.getX() : 0;
				// Example: a move from x 300 to x 120 while y changes by 30 gives distanceX -180,
				// which is beyond both 100 and 30, so at 100 px/s or more it is a left swipe. A
				// null start gives 0 and returns false before start.getY is read.
				if (Math.abs(distanceX) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY || Math.abs(distanceX) < Math.abs(end.getY() - start.getY()))
				{
					return false;
				}
				if (distanceX > 0)
				{
					onSwipeRight();
				}
				else
				{
					onSwipeLeft();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeLeft()
	{
	}

	public void onSwipeRight()
	{
	}
}
