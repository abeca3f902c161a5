/*
 * Declares the mark-all-journal-entries-as-read operation by passing its name string, a fresh
 * empty argument and the result class to AbstractAsnOperation.
 */
package com.evvenex.asn;

public class AsnMarkAllJournalEntriesAsReadOperation extends AbstractAsnOperation<AsnMarkAllJournalEntriesAsReadArgument, AsnMarkAllJournalEntriesAsReadResult, AsnRequestError>
{
	public AsnMarkAllJournalEntriesAsReadOperation()
	{
		super("asnMarkAllJournalEntriesAsRead", new AsnMarkAllJournalEntriesAsReadArgument(), AsnMarkAllJournalEntriesAsReadResult.class);
	}
}
