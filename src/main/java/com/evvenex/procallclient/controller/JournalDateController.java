package com.evvenex.procallclient.controller;

import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.JournalManager;
import com.evvenex.asnconnector.manager.objectwrapper.JournalDateGroup;
import com.evvenex.procallclient.util.ObservableList;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

/** Keeps a list of the journal's day groups up to date: a group of a new day is added, a changed one set in its place, a removed one removed. */
public class JournalDateController
{
	@Nonnull
	private final JournalManager journalManager;
	@Nonnull
	private final UUID subscription;

	public JournalDateController(@Nonnull JournalManager journalManager, @Nonnull ObservableList<JournalDateGroup> dateGroups)
	{
		this.journalManager = journalManager;
		subscription = journalManager.addJournalDateGroupSubscriber(new EventListener<JournalDateGroup>(JournalDateGroup.class)
		{
			@Override
			public void onEvent(Action action, List<JournalDateGroup> groups)
			{
				for (JournalDateGroup group : groups)
				{
					int index = 0;
					while (index < dateGroups.size() && !dateGroups.get(index).getDate().equals(group.getDate()))
					{
						index++;
					}
					if (action == Action.REMOVED)
					{
						if (index < dateGroups.size())
						{
							dateGroups.remove(index);
						}
					}
					else if (index < dateGroups.size())
					{
						dateGroups.set(index, group);
					}
					else
					{
						dateGroups.add(group);
					}
				}
			}
		});
	}

	public void destroy()
	{
		journalManager.removeSubscriber(subscription);
	}
}
