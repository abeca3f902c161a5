/*
 * Declares the update-journal-read-flag operation with its name string, a fresh argument and
 * AsnUpdateJournalReadFlagResult as the result class.
 */
package com.evvenex.asn;

public class AsnUpdateJournalReadFlagOperation extends AbstractAsnOperation<AsnUpdateJournalReadFlagArgument, AsnUpdateJournalReadFlagResult, AsnRequestError>
{
	public AsnUpdateJournalReadFlagOperation()
	{
		super("asnUpdateJournalReadFlag", new AsnUpdateJournalReadFlagArgument(), AsnUpdateJournalReadFlagResult.class);
	}
}
