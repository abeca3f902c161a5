/*
 * Screen that hosts a new DataUsageFragment, created on each createFragment call; it adds no
 * fragment arguments.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.datausage;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;

public class DataUsageActivity extends AbstractActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new DataUsageFragment();
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
	}
}
