/*
 * Declares the asnJournalEntryListChanged operation with a Void result type, so no result value
 * can exist.
 */
package com.evvenex.asn;

public class AsnJournalEntryListChangedOperation extends AbstractAsnOperation<AsnJournalEntryListChangedArgument, Void, AsnRequestError>
{
	public AsnJournalEntryListChangedOperation()
	{
		super("asnJournalEntryListChanged", new AsnJournalEntryListChangedArgument(), Void.class);
	}
}
