package com.evvenex.procallclient.controller;

import com.evvenex.asnconnector.manager.ContactManager;
import com.evvenex.asnconnector.manager.objectwrapper.ContactGroup;

import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps a list of contact groups up to date for a view; a list that observes itself (ObservableList) tells its observers. */
public abstract class AbstractGroupContactController
{
	protected static final Logger LOG = LoggerFactory.getLogger(AbstractGroupContactController.class);

	@Nonnull
	protected final ContactManager manager;
	@Nonnull
	private final List<ContactGroup> groupContactLists;

	protected AbstractGroupContactController(@Nonnull ContactManager manager, @Nonnull List<ContactGroup> groupContactLists)
	{
		this.manager = manager;
		this.groupContactLists = groupContactLists;
	}

	@Nonnull
	public List<ContactGroup> getGroupContactLists()
	{
		return groupContactLists;
	}

	/** Sets the group in its own place again, so the list's observers see it changed. */
	protected void changed(@Nonnull ContactGroup group)
	{
		int index = groupContactLists.indexOf(group);
		if (index >= 0)
		{
			groupContactLists.set(index, group);
		}
	}

	public void destroy()
	{
	}
}
