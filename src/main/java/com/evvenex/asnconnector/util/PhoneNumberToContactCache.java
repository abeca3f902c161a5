package com.evvenex.asnconnector.util;

import com.evvenex.asnconnector.manager.objectwrapper.ContactId;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.reflection.CloneUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A set of contacts to look up by contact id, SIP address or phone number. It keeps what it is
 * given: adding a contact twice holds it twice.
 */
public class PhoneNumberToContactCache implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Nonnull
	private final ArrayList<ContactWrapper> contacts = new ArrayList<>();

	public void addContactToLookup(@Nonnull ContactWrapper contact)
	{
		contacts.add(contact);
	}

	public void addContactsToLookup(@Nonnull Collection<ContactWrapper> contactsToAdd)
	{
		contacts.addAll(contactsToAdd);
	}

	public void removeContactFromLookup(@Nonnull ContactWrapper contact)
	{
		contacts.remove(contact);
	}

	public void removeContactsFromLookup(@Nonnull Collection<ContactWrapper> contactsToRemove)
	{
		for (ContactWrapper contact : contactsToRemove)
		{
			contacts.remove(contact);
		}
	}

	public void clear()
	{
		contacts.clear();
	}

	public boolean contains(@Nonnull ContactWrapper contact)
	{
		return contacts.contains(contact);
	}

	public int size()
	{
		return contacts.size();
	}

	public boolean isEmpty()
	{
		return contacts.isEmpty();
	}

	/** The held contacts themselves. */
	@Nonnull
	public Collection<ContactWrapper> getContacts()
	{
		return contacts;
	}

	/** A new list of the held contacts themselves. */
	@Nonnull
	public List<ContactWrapper> getContactList()
	{
		return new ArrayList<>(contacts);
	}

	/** Deep copies of the held contacts. */
	@Nonnull
	public List<ContactWrapper> getContactListClone()
	{
		return CloneUtil.INSTANCE.clone(new ArrayList<>(contacts));
	}

	@Nullable
	public ContactWrapper getContactById(@Nullable ContactId contactId)
	{
		for (ContactWrapper contact : contacts)
		{
			if (contact.matches(contactId))
			{
				return contact;
			}
		}
		return null;
	}

	/** Contacts with this SIP address; a "sip:" prefix and the case don't count. */
	@Nonnull
	public List<ContactWrapper> findContactsBySip(@Nullable String sip)
	{
		List<ContactWrapper> found = new ArrayList<>();
		for (ContactWrapper contact : contacts)
		{
			if (sip != null && contact.getSipUri() != null && withoutSipPrefix(contact.getSipUri()).equalsIgnoreCase(withoutSipPrefix(sip)))
			{
				found.add(contact);
			}
		}
		return found;
	}

	@Nullable
	public ContactWrapper findFirstContactBySip(@Nullable String sip)
	{
		List<ContactWrapper> found = findContactsBySip(sip);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Contacts with this SIP address, or, for a text that is no SIP address, with a matching phone number. */
	@Nonnull
	public List<ContactWrapper> findContactsByPhoneNumberOrSip(@Nullable String phoneOrSip)
	{
		List<ContactWrapper> found = findContactsBySip(phoneOrSip);
		if (phoneOrSip != null && found.isEmpty() && !phoneOrSip.contains("@") && !phoneOrSip.toLowerCase().startsWith("sip:"))
		{
			for (ContactWrapper contact : contacts)
			{
				if (contact.matchesPhone(phoneOrSip))
				{
					found.add(contact);
				}
			}
		}
		return found;
	}

	@Nullable
	public ContactWrapper findFirstContactByPhoneNumberOrSip(@Nullable String phoneOrSip)
	{
		List<ContactWrapper> found = findContactsByPhoneNumberOrSip(phoneOrSip);
		return found.isEmpty() ? null : found.get(0);
	}

	@Nonnull
	private static String withoutSipPrefix(@Nonnull String sip)
	{
		return sip.regionMatches(true, 0, "sip:", 0, 4) ? sip.substring(4) : sip;
	}

	@Override
	public String toString()
	{
		return contacts.toString();
	}
}
