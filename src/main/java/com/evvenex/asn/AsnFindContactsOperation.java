/*
 * Declares the asnFindContacts operation, pairing a fresh argument with the find-contacts result
 * class.
 */
package com.evvenex.asn;

public class AsnFindContactsOperation extends AbstractAsnOperation<AsnFindContactsArgument, AsnFindContactsResult, AsnRequestError>
{
	public AsnFindContactsOperation()
	{
		super("asnFindContacts", new AsnFindContactsArgument(), AsnFindContactsResult.class);
	}
}
