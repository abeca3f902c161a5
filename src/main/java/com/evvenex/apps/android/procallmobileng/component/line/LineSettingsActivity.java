/*
 * Lists the user's lines in a single-choice list and makes the tapped one the default line, then
 * closes with RESULT_OK. A line subscription on the CTI manager keeps a local copy of the lines
 * and rebuilds the adapter from it on each event, on the UI thread. The subscription is taken in
 * onCreateView and dropped in onDestroyView.
 */
package com.evvenex.apps.android.procallmobileng.component.line;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.CTIManager;
import com.evvenex.asnconnector.manager.objectwrapper.LineWrapper;
import com.evvenex.asnconnector.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/** The user's lines; the one tapped becomes the default line (the settings page shows it). */
public class LineSettingsActivity extends AbstractActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new LineSettingsFragment();
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
	}

	public static class LineSettingsFragment extends AbstractFragment
	{
		/**
		 * Local copy of the lines in the same order as the adapter rows, so a row position indexes
		 * straight into it; it is changed only inside UIThread.run.
		 */
		private final List<LineWrapper> lines = new ArrayList<>();
		@Nullable
		private UUID subscription;

		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
		{
			final CTIManager ctiManager = ProcallApp.getInstance().getCtiManager();
			setTitle(Localization.localize("IDS_LINE_SETTINGS"));
			final ListView list = new ListView(inflater.getContext());
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			final ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice);
			list.setAdapter(adapter);
			list.setOnItemClickListener((parent, view, position, id) ->
			{
				// position is the row index, which matches lines because the adapter is rebuilt
				// from lines in the same order on every event.
				ctiManager.setDefaultLine(lines.get(position));
				finishActivityWithResult(Activity.RESULT_OK, null);
			});
			subscription = ctiManager.addLineSubscriber(new EventListener<LineWrapper>(LineWrapper.class)
			{
				@Override
				public void onEvent(Action action, List<LineWrapper> changed)
				{
					UIThread.run(() ->
					{
						// Removing the changed lines first (by equals) and then adding them back
						// replaces updated entries instead of duplicating them; an updated line
						// moves to the end. On REMOVED they are only taken out.
						lines.removeAll(changed);
						if (action != Action.REMOVED)
						{
							lines.addAll(changed);
						}
						adapter.clear();
						for (LineWrapper line : lines)
						{
							final String label = ctiManager.getLineLabel(line);
							// Label choice: the local-device-only line gets the "my phone" text,
							// otherwise the CTI label if it is not empty, otherwise the formatted
							// phone number.
							adapter.add(line.isLocalDeviceOnly() ? Localization.localize("IDS_LINE_MY_PHONE") : !label.isEmpty() ? label : StringUtils.formatPhoneNumber(line.getPhoneNumber()));
						}
						// Checks the default line's row; indexOf finds it by equals among the
						// current lines.
						list.setItemChecked(lines.indexOf(ctiManager.getDefaultLine()), true);
					});
				}
			});
			return list;
		}

		@Override
		public void onDestroyView()
		{
			if (subscription != null)
			{
				ProcallApp.getInstance().getCtiManager().removeSubscriber(subscription);
			}
			super.onDestroyView();
		}
	}
}
