/*
 * Shows the version settings screen: AbstractActivity receives a VersionFragment from
 * createFragment, and putExtraArgs adds no arguments to it.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.version;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;

public class VersionActivity extends AbstractActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new VersionFragment();
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
	}
}
