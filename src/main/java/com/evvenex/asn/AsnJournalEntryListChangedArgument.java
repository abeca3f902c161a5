/*
 * Carries a batch of journal entry changes in a list that starts empty, plus a last transaction ID
 * that starts as null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnJournalEntryListChangedArgument implements Serializable
{
	private Integer iLastTransactionID;
	private AsnJournalEntryChangedArgumentList journalEntryChangedList = new AsnJournalEntryChangedArgumentList();

	public Integer getILastTransactionID() { return iLastTransactionID; }
	public AsnJournalEntryChangedArgumentList getJournalEntryChangedList() { return journalEntryChangedList; }
}
