/*
 * Keeps an observable list of recent call partners in step with two managers. A contact subscriber
 * refreshes the lookup cache and a journal subscriber refreshes the entry list; each then calls
 * update while holding the controller's monitor. update rebuilds the whole list from the entries
 * every time, replaces the shared list's contents and tells every listener. Dummies and searched
 * numbers are only ever added, never removed, so a number reaches the search device at most once.
 */
package com.evvenex.procallclient.controller;

import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.ContactManager;
import com.evvenex.asnconnector.manager.JournalManager;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.JournalDateGroup;
import com.evvenex.asnconnector.util.PhoneNumberToContactCache;
import com.evvenex.procallclient.util.JournalUtil;
import com.evvenex.procallclient.util.ObservableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The recent contacts: the other parties of the journal's entries (chats left out), newest first, each once. A party
 * that the contact manager doesn't know is a dummy made from the entry, and the search device (the local phone book)
 * is asked once for its number; a contact it finds reaches the contact manager and takes the dummy's place. The list
 * given is kept sorted; listeners hear of each change on the thread of the change.
 */
public class JournalContactController
{
	/**
	 * Called from inside update, while the controller's monitor is held. The first argument is a
	 * copy of the new list; the second is built by getSortedContactList(false).
	 */
	public interface SortedContactListListener
	{
		void didChange(@Nonnull List<ContactWrapper> contactList, @Nonnull List<ContactWrapper> listExcludingDummies);
	}

	/**
	 * Receives a journal number, for example one starting with "sip:", not a contact id.
	 */
	public interface SearchDevice
	{
		void search(String numberOrName);
	}

	/**
	 * update stops reading entries once it has this many distinct contacts, so older entries get
	 * no dummy and trigger no search.
	 */
	private static final int MAX_CONTACTS = 20;

	/**
	 * Owned by the caller and filled only by update, which empties it and refills it on every
	 * change.
	 */
	@Nonnull
	private final ObservableList<ContactWrapper> sortedContacts;
	/**
	 * Filled and emptied only from contact manager events.
	 */
	@Nonnull
	private final PhoneNumberToContactCache contacts = new PhoneNumberToContactCache();
	/** By number. */
	@Nonnull
	private final Map<String, ContactWrapper> dummies = new HashMap<>();
	/**
	 * Numbers already given to the search device; search adds to it only while a device is set.
	 */
	@Nonnull
	private final Set<String> searched = new HashSet<>();
	/** Newest first. */
	@Nonnull
	private final List<AsnNetDatabaseJournal> journals = new ArrayList<>();
	/**
	 * Copy-on-write, so listeners can be added or removed without the monitor while update
	 * iterates.
	 */
	@Nonnull
	private final List<SortedContactListListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Null until setSearchDevice; until then search neither calls anything nor records the number.
	 */
	@Nullable
	private SearchDevice searchDevice;

	/**
	 * Nothing is computed here: the list stays as given until one of the two subscribers receives
	 * an event.
	 */
	public JournalContactController(@Nonnull ContactManager contactManager, @Nonnull JournalManager journalManager, @Nonnull ObservableList<ContactWrapper> sortedContacts)
	{
		this.sortedContacts = sortedContacts;
		contactManager.addContactSubscriber(new EventListener<ContactWrapper>(ContactWrapper.class)
		{
			@Override
			public void onEvent(Action action, List<ContactWrapper> changed)
			{
				// The same monitor as the synchronized public methods, so a reader never sees a
				// half-built list.
				synchronized (JournalContactController.this)
				{
					// A changed contact is first taken out and then put back, so the cache holds
					// only its latest version; for REMOVED it is only taken out.
					contacts.removeContactsFromLookup(changed);
					if (action != Action.REMOVED)
					{
						contacts.addContactsToLookup(changed);
					}
					// Re-running update after a contact arrives lets a found contact win over the
					// dummy for that number; the dummy stays in the map but is no longer used.
					update();
				}
			}
		});
		journalManager.addJournalSubscriber(new EventListener<AsnNetDatabaseJournal>(AsnNetDatabaseJournal.class)
		{
			@Override
			public void onEvent(Action action, List<AsnNetDatabaseJournal> changed)
			{
				synchronized (JournalContactController.this)
				{
					for (AsnNetDatabaseJournal journal : changed)
					{
						// Entries are matched by connection id, so a changed entry replaces its
						// older copy instead of appearing twice.
						journals.removeIf(known -> known.getU8sConnectionID().equals(journal.getU8sConnectionID()));
						if (action != Action.REMOVED)
						{
							journals.add(journal);
						}
					}
					// update depends on this order: a party's first, newest, entry decides its
					// position in the list.
					journals.sort(JournalDateGroup.comp);
					update();
				}
			}
		});
	}

	/**
	 * Example, with entries newest first: a call from 101, a chat, a call from 102, another call
	 * from 101. The result is [101, 102]: the chat is skipped and the second 101 is already in the
	 * list.
	 */
	private void update()
	{
		List<ContactWrapper> sorted = new ArrayList<>();
		for (AsnNetDatabaseJournal journal : journals)
		{
			// Checked before each entry, so the list never grows past MAX_CONTACTS.
			if (sorted.size() == MAX_CONTACTS)
			{
				break;
			}
			if (JournalManager.isChat(journal))
			{
				continue;
			}
			String number = JournalUtil.getPhoneNumber(journal);
			// Looks up by contact id first, then by number or SIP address. For an entry without a
			// contact, the id is derived from its number.
			ContactWrapper contact = contacts.getContactById(JournalUtil.getContactId(journal));
			contact = contact != null ? contact : contacts.findFirstContactByPhoneNumberOrSip(number);
			// A dummy is made once per number; later entries with that number reuse it.
			if (contact == null && !dummies.containsKey(number))
			{
				AsnNetDatabaseContact fake = ContactWrapper.newUniqueFakeDatabaseContact();
				fake.setU8sDisplayName(JournalUtil.getDisplayName(journal));
				fake.setU8sSIPAddress(JournalUtil.getSipUri(journal));
				fake.setU8sPhoneMobile(number);
				dummies.put(number, new ContactWrapper(fake));
				// Runs under the monitor. A contact the device finds comes back through the
				// contact subscriber and triggers another update.
				search(number);
			}
			contact = contact != null ? contact : dummies.get(number);
			// Compared with equals, so each party appears once, at the position of its newest
			// entry.
			if (!sorted.contains(contact))
			{
				sorted.add(contact);
			}
		}
		// Observers of the shared list see every old element removed and then each new one added.
		sortedContacts.clear();
		sortedContacts.addAll(sorted);
		for (SortedContactListListener listener : listeners)
		{
			// Each listener gets its own copy of the list. The filtered list is read from
			// sortedContacts, which now holds the same elements as sorted.
			listener.didChange(new ArrayList<>(sorted), getSortedContactList(false));
		}
	}

	private void search(@Nonnull String number)
	{
		// searched.add returns false for a number already handed over, so repeats are dropped.
		if (searchDevice != null && searched.add(number))
		{
			searchDevice.search(number);
		}
	}

	@Nonnull
	public synchronized List<ContactWrapper> getSortedContactList(boolean includeDummies)
	{
		// Returns a copy, so callers cannot change the shared list through it.
		List<ContactWrapper> list = new ArrayList<>(sortedContacts);
		if (!includeDummies)
		{
			// Dummies are removed by equals against every dummy ever made, including ones no
			// longer in the list.
			list.removeAll(dummies.values());
		}
		return list;
	}

	public void addListener(@Nonnull SortedContactListListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(@Nonnull SortedContactListListener listener)
	{
		listeners.remove(listener);
	}

	/** Searches the numbers of the dummies not searched yet, and those of later ones. */
	public synchronized void setSearchDevice(@Nonnull SearchDevice searchDevice)
	{
		this.searchDevice = searchDevice;
		// Catches up on dummies made before a device was set; those already searched are skipped
		// by search.
		dummies.keySet().forEach(this::search);
	}

	/** The newest entry with this number or SIP address. */
	@Nullable
	public synchronized AsnNetDatabaseJournal getJournal(@Nonnull String journalId)
	{
		// Exact string match, so "" finds the newest entry without a number. Because journals is
		// newest first, the first hit is the newest.
		for (AsnNetDatabaseJournal journal : journals)
		{
			if (journalId.equals(JournalUtil.getPhoneNumber(journal)))
			{
				return journal;
			}
		}
		return null;
	}
}
