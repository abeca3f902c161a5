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
					dateGroups.apply(group, action == Action.REMOVED, (known, given) -> known.getDate().equals(given.getDate()));
				}
			}
		});
	}

	public void destroy()
	{
		journalManager.removeSubscriber(subscription);
	}
}
