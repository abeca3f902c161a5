package com.evvenex.apps.android.procallmobileng.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

import com.evvenex.asnconnector.event.Callback;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Animation
{
	private Animation()
	{
	}

	/** Animates the float property (e.g. "y", "alpha") of the view from one value to another. */
	public static void move(@Nonnull View view, int durationMillis, @Nullable Animator.AnimatorListener listener, float from, float to, @Nonnull String property)
	{
		final ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, from, to).setDuration(durationMillis);
		if (listener != null)
		{
			animator.addListener(listener);
		}
		animator.start();
	}

	/** Flips the view: shrinks it to a line, calls atMiddle, then opens it again. */
	public static void scaleInOut(@Nonnull View view, int durationMillis, @Nonnull Callback<Void> atMiddle)
	{
		final ObjectAnimator scaleIn = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0f).setDuration(durationMillis / 2);
		scaleIn.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				atMiddle.call(null);
				ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f).setDuration(durationMillis / 2).start();
			}
		});
		scaleIn.start();
	}
}
