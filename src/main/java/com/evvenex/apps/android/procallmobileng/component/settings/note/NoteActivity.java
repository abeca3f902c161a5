/*
 * Screen that hosts a new NoteFragment, created on each createFragment call; it adds no arguments.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.note;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;

public class NoteActivity extends AbstractActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new NoteFragment();
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
	}
}
