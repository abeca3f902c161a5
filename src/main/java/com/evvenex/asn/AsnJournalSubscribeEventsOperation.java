/*
 * Declares the asnJournalSubscribeEvents operation, pairing a fresh argument with the
 * journal-subscribe-events result class.
 */
package com.evvenex.asn;

public class AsnJournalSubscribeEventsOperation extends AbstractAsnOperation<AsnJournalSubscribeEventsArgument, AsnJournalSubscribeEventsResult, AsnRequestError>
{
	public AsnJournalSubscribeEventsOperation()
	{
		super("asnJournalSubscribeEvents", new AsnJournalSubscribeEventsArgument(), AsnJournalSubscribeEventsResult.class);
	}
}
