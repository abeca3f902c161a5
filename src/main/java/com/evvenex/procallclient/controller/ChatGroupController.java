/*
 * Three subscriptions feed the controller: chat group events are merged into the list by update,
 * chat events look up a contact for each remote party and ask the chat manager to bind them, and
 * changed contacts are passed back to the chat manager. update and addObserver both lock the list
 * itself, so update cannot change it while a new observer is being replayed to.
 */
package com.evvenex.procallclient.controller;

import com.evvenex.asn.AsnChatParty;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.ChatManager;
import com.evvenex.asnconnector.manager.ContactManager;
import com.evvenex.asnconnector.manager.objectwrapper.ChatGroup;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.procallclient.util.ObservableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The chat list for the views: the chat manager's day groups, newest day first (chats without events
 * last), in an observable list. Binds the chats to the contacts that the contact manager knows for
 * their parties.
 */
public class ChatGroupController
{
	private static final Logger LOG = LoggerFactory.getLogger(ChatGroupController.class);

	@Nonnull
	private final ObservableList<ChatGroup> groups;

	public ChatGroupController(@Nonnull ChatManager chatManager, @Nonnull ContactManager contactManager, @Nonnull ObservableList<ChatGroup> groups)
	{
		this.groups = groups;
		chatManager.addChatGroupSubscriber(new EventListener<ChatGroup>(ChatGroup.class)
		{
			@Override
			public void onEvent(Action action, List<ChatGroup> changed)
			{
				for (ChatGroup group : changed)
				{
					update(action, group);
				}
			}
		});
		chatManager.addChatSubscriber(new EventListener<ChatWrapper>(ChatWrapper.class)
		{
			@Override
			public void onEvent(Action action, List<ChatWrapper> chats)
			{
				List<ChatManager.OperationSetChatContactAndPartyContacts> operations = new ArrayList<>();
				// Removed chats are skipped entirely; only added or changed chats get their
				// parties looked up.
				for (ChatWrapper chat : action == Action.REMOVED ? Collections.<ChatWrapper>emptyList() : chats)
				{
					List<ContactWrapper> parties = new ArrayList<>();
					for (AsnChatParty party : chat.getRemoteParties())
					{
						// Only the first match of each party's URI is used; parties without a
						// match are left out, so parties can be shorter than the remote party
						// list.
						List<ContactWrapper> found = contactManager.findContactByPhoneNumberOrSip(party.getU8sContactURI());
						if (!found.isEmpty())
						{
							parties.add(found.get(0));
						}
					}
					// A bind is asked for only with a conversation id, at least one resolved party
					// and a count different from the contacts already bound, e.g. two resolved
					// parties against two bound contacts trigger nothing, even if they are other
					// contacts.
					if (chat.getConversationId() != null && !parties.isEmpty() && parties.size() != chat.getPartyContacts().size())
					{
						// A group chat uses the chat itself as its contact, a one-to-one chat its
						// first resolved party; the last list is passed empty.
						operations.add(new ChatManager.OperationSetChatContactAndPartyContacts(chat.getConversationId(), chat.isGroupChat() ? chat : parties.get(0), parties, new ArrayList<>()));
					}
				}
				if (!operations.isEmpty())
				{
					// All binds of one event go in one call, and its callback only logs at debug
					// level.
					chatManager.doMultipleOperationSetChatContactAndPartyContacts(operations, false, LOG::debug);
				}
			}
		});
		contactManager.addContactSubscriber(new EventListener<ContactWrapper>(ContactWrapper.class)
		{
			@Override
			public void onEvent(Action action, List<ContactWrapper> contacts)
			{
				// Only CHANGED contact events are forwarded; added or removed contacts do not
				// reach the chat manager here.
				if (action == Action.CHANGED)
				{
					chatManager.doMultipleOperationUpdateChatContactAndPartyContacts(contacts, false, LOG::debug);
				}
			}
		});
	}

	/** The observer learns of the groups there are now as added, then of every change. */
	public void addObserver(@Nonnull ObservableList.ListObserver<ChatGroup> observer)
	{
		synchronized (groups)
		{
			groups.addObserver(observer);
			for (int i = 0; i < groups.size(); i++)
			{
				// Replay is in list order with each group's index, as if each group had just been
				// added.
				observer.objectAdded(i, groups.get(i));
			}
		}
	}

	public void removeObserver(@Nonnull ObservableList.ListObserver<ChatGroup> observer)
	{
		// Unlike addObserver, this does not lock the list.
		groups.removeObserver(observer);
	}

	/** Groups are the same day by their time stamp; a day without chats leaves the list. */
	private void update(@Nonnull Action action, @Nonnull ChatGroup group)
	{
		synchronized (groups)
		{
			int index = 0;
			// Linear search for the group with the same time stamp; index ends at size when none
			// matches.
			while (index < groups.size() && groups.get(index).getTimeStamp() != group.getTimeStamp())
			{
				index++;
			}
			// An unmatched REMOVED event, or an unmatched group with no chats, changes nothing.
			if (index < groups.size())
			{
				// Even a CHANGED event removes the entry when the group now has no chats.
				if (action == Action.REMOVED || group.isEmpty())
				{
					groups.remove(index);
				}
				else
				{
					groups.set(index, group);
				}
			}
			else if (action != Action.REMOVED && !group.isEmpty())
			{
				index = 0;
				// Inserts before the first group with an older time stamp, and a time stamp of 0
				// goes to the end, e.g. with stamps 300, 200, 0 a new 250 lands at index 1, a new
				// 100 at index 2 and a new 0 at index 3.
				while (index < groups.size() && (group.getTimeStamp() == 0 || groups.get(index).getTimeStamp() > group.getTimeStamp()))
				{
					index++;
				}
				groups.add(index, group);
			}
		}
	}
}
