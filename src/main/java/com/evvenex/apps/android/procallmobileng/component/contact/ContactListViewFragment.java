/*
 * The contacts tab built on AbstractContactListFragment. It turns on the recent contacts, sets a
 * search FAB when the tab is selected and hides it when the tab is deselected. Its controller
 * subscribes to the contact manager's group events while being built and applies each event to the
 * shared group cache. destroy drops the subscription before the base teardown runs.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import android.content.Intent;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.ContactGroup;
import com.evvenex.procallclient.controller.AbstractGroupContactController;
import com.evvenex.procallclient.controller.SearchController;
import com.evvenex.procallclient.util.ObservableList;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * The contacts tab: the recent contacts, then one section per favourites group of the contact
 * manager. The FAB opens the contact search.
 */
public class ContactListViewFragment extends AbstractContactListFragment
{
	@Override
	protected boolean showRecentContacts()
	{
		return true;
	}

	@Override
	protected void onSelect()
	{
		super.onSelect();
		// Without an activity, the FAB is neither set nor shown.
		if (getAbstractActivity() != null)
		{
			getAbstractActivity().setFab(this, R.drawable.search, view -> {
				Intent intent = new Intent(getAbstractActivity(), ContactSearchActivity.class);
				intent.putExtra("SEARCH_FILTER", SearchController.SearchFilter.CONTACTS_SEARCH);
				startActivityWithOrWithoutAnimation(intent);
			});
			setFabVisibility(true);
		}
	}

	@Override
	protected void onDeSelect()
	{
		super.onDeSelect();
		setFabVisibility(false);
	}

	/** Keeps the group cache equal to the favourites groups: added, changed and removed by id, on the UI thread. */
	@Nonnull
	@Override
	protected AbstractGroupContactController createController(@Nonnull ObservableList<ContactGroup> groupCache)
	{
		return new AbstractGroupContactController(ProcallApp.getInstance().getContactManager(), groupCache)
		{
			// Subscribed while the controller is constructed, as a field initializer; the id is
			// kept for destroy.
			private final UUID subscriptionId = manager.addContactGroupSubscriber(new EventListener<ContactGroup>(ContactGroup.class)
			{
				@Override
				public void onEvent(Action action, List<ContactGroup> groups)
				{
					UIThread.run(() -> {
						for (ContactGroup group : groups)
						{
							int index = indexOf(group.getId());
							// A REMOVED group missing from the cache is ignored. Any other action
							// replaces the group with the same id, or appends it when none exists,
							// so a repeated add updates the group rather than duplicating it.
							if (action == Action.REMOVED)
							{
								if (index >= 0)
								{
									groupCache.remove(index);
								}
							}
							else if (index >= 0)
							{
								groupCache.set(index, group);
							}
							else
							{
								groupCache.add(group);
							}
						}
					});
				}
			});

			// Linear search by id; returns -1 when no cached group has that id.
			private int indexOf(String groupId)
			{
				for (int i = 0; i < groupCache.size(); i++)
				{
					if (groupCache.get(i).getId().equals(groupId))
					{
						return i;
					}
				}
				return -1;
			}

			@Override
			public void destroy()
			{
				manager.removeSubscriber(subscriptionId);
				super.destroy();
			}
		};
	}
}
