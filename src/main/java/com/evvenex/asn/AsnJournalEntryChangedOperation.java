/*
 * Declares the asnJournalEntryChanged operation with a Void result type, so no result value can
 * exist.
 */
package com.evvenex.asn;

public class AsnJournalEntryChangedOperation extends AbstractAsnOperation<AsnJournalEntryChangedArgument, Void, AsnRequestError>
{
	public AsnJournalEntryChangedOperation()
	{
		super("asnJournalEntryChanged", new AsnJournalEntryChangedArgument(), Void.class);
	}
}
