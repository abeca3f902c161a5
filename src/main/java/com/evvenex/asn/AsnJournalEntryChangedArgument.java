/*
 * Carries one journal entry, created at construction, and an Integer flags value that starts as
 * null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnJournalEntryChangedArgument implements Serializable
{
	private Integer iFlags;
	private AsnNetDatabaseJournal journalEntry = new AsnNetDatabaseJournal();

	public Integer getIFlags() { return iFlags; }
	public AsnNetDatabaseJournal getJournalEntry() { return journalEntry; }
}
