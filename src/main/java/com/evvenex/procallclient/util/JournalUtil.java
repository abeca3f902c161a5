package com.evvenex.procallclient.util;

import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asnconnector.manager.JournalManager;
import com.evvenex.asnconnector.manager.objectwrapper.ContactId;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.StringUtils;

import javax.annotation.Nonnull;

/** The other party of a journal entry. */
public final class JournalUtil
{
	private JournalUtil()
	{
	}

	/** The contact of the entry; for an entry without one an id made of its number, the same for each entry of that number. */
	@Nonnull
	public static ContactId getContactId(@Nonnull AsnNetDatabaseJournal journal)
	{
		ContactId contactId = JournalManager.getContactIDFromJournalEntry(journal);
		if (contactId == null)
		{
			contactId = new ContactId();
			contactId.setU8sEntryID(getPhoneNumber(journal));
			contactId.setU8sEntryIDDB("");
			contactId.setU8sEntryIDStore("");
		}
		return contactId;
	}

	/** The name the entry gives, else its number as the user reads it. */
	@Nonnull
	public static String getDisplayName(@Nonnull AsnNetDatabaseJournal journal)
	{
		return StringUtils.isNullOrEmpty(journal.getU8sContactName()) ? ContactWrapper.formatSipAddressForUser(getPhoneNumber(journal)) : journal.getU8sContactName();
	}

	/** The number when it is a SIP address, else "". */
	@Nonnull
	public static String getSipUri(@Nonnull AsnNetDatabaseJournal journal)
	{
		return getPhoneNumber(journal).startsWith("sip:") ? getPhoneNumber(journal) : "";
	}

	@Nonnull
	public static String getPhoneNumber(@Nonnull AsnNetDatabaseJournal journal)
	{
		return journal.getU8sPhoneNumber() != null ? journal.getU8sPhoneNumber() : "";
	}
}
