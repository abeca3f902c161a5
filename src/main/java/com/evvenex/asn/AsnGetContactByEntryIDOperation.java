/*
 * Declares the asnGetContactByEntryID operation, pairing a fresh argument with the
 * get-contact-by-entry-ID result class.
 */
package com.evvenex.asn;

public class AsnGetContactByEntryIDOperation extends AbstractAsnOperation<AsnGetContactByEntryIDArgument, AsnGetContactByEntryIDResult, AsnRequestError>
{
	public AsnGetContactByEntryIDOperation()
	{
		super("asnGetContactByEntryID", new AsnGetContactByEntryIDArgument(), AsnGetContactByEntryIDResult.class);
	}
}
