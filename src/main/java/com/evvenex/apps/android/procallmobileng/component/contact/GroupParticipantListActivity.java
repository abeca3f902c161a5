package com.evvenex.apps.android.procallmobileng.component.contact;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;

import javax.annotation.Nonnull;

/** The participants of a group chat, or of one about to be created. */
public class GroupParticipantListActivity extends AbstractActivity
{
	/** backToRoot: once the group is created, the screens in between are closed. */
	public static void startActivity(@Nonnull ChatWrapper chat, @Nonnull GroupParticipantListFragment.ActionBarType type, boolean backToRoot)
	{
		Intent intent = new Intent(ProcallApp.getInstance(), GroupParticipantListActivity.class);
		intent.putExtra("CHAT_WRAPPER", chat);
		intent.putExtra("ACTION_BAR_TYPE", type);
		intent.putExtra("BACK_TO_ROOT", backToRoot);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ProcallApp.getInstance().startActivity(intent);
	}

	@Override
	protected Fragment createFragment()
	{
		return new GroupParticipantListFragment();
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
		fragmentArgs.putAll(getIntent().getExtras());
	}
}
