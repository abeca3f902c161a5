package com.evvenex.apps.android.procallmobileng.component.line;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;

/** The desk phone call window: the calls of the lines (CallFragment). */
public class CallActivity extends AbstractActivity
{
	/** Set by ProcallApp when it opens the window; the window clears it when it goes. */
	public static boolean CTI_SCREEN_VISIBLE = false;

	@Override
	protected Fragment createFragment()
	{
		return new CallFragment();
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
	}

	@Override
	protected void onDestroy()
	{
		CTI_SCREEN_VISIBLE = false;
		super.onDestroy();
	}
}
