/*
 * Declares the asnDeleteJournalEntries operation, pairing a fresh argument with the
 * delete-journal-entries result class.
 */
package com.evvenex.asn;

public class AsnDeleteJournalEntriesOperation extends AbstractAsnOperation<AsnDeleteJournalEntriesArgument, AsnDeleteJournalEntriesResult, AsnRequestError>
{
	public AsnDeleteJournalEntriesOperation()
	{
		super("asnDeleteJournalEntries", new AsnDeleteJournalEntriesArgument(), AsnDeleteJournalEntriesResult.class);
	}
}
