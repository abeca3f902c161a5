package com.evvenex.apps.android.procallmobileng.component.journal;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;

/** A journal entry's details: the extra "journalId" (the whole AsnNetDatabaseJournal) goes to JournalDetailFragment. */
public class JournalContactDetailActivity extends AbstractActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new JournalDetailFragment();
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
		fragmentArgs.putSerializable("journalId", getIntent().getSerializableExtra("journalId"));
	}
}
