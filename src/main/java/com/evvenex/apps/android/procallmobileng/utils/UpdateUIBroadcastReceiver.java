package com.evvenex.apps.android.procallmobileng.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;

/** The midnight alarm: the screen in front redraws, so that date headers ("today") move on. */
public class UpdateUIBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final AbstractActivity activity = ProcallApp.getInstance().getCurrentActivity();
		if (activity != null)
		{
			UIThread.runImmediately(activity::refresh);
		}
	}
}
