package com.evvenex.apps.android.procallmobileng.component.settings.presence;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.component.settings.support.SupportActivity;

/**
 * Hosts PresenceChangeFragment; its default presence rows call SupportActivity's onClick handlers.
 */
public class PresenceChangeActivity extends SupportActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new PresenceChangeFragment();
	}
}
