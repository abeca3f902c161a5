package com.evvenex.apps.android.procallmobileng.utils;

import android.os.Handler;
import android.os.Looper;

import javax.annotation.Nonnull;

/** Runs work on the main (UI) thread. */
public final class UIThread
{
	@Nonnull
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	private UIThread()
	{
	}

	/** Posts the task to the UI thread, also when called there. */
	public static void run(@Nonnull Runnable task)
	{
		HANDLER.post(task);
	}

	/** Runs the task at once on the UI thread, else posts it there. */
	public static void runImmediately(@Nonnull Runnable task)
	{
		if (isRunningInUIThread())
		{
			task.run();
		}
		else
		{
			run(task);
		}
	}

	public static void runDelayed(@Nonnull Runnable task, long delayMillis)
	{
		HANDLER.postDelayed(task, delayMillis);
	}

	public static boolean isRunningInUIThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
