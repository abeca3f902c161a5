/*
 * Declares the asnClientPersistenceRead operation, pairing a fresh read argument with the
 * AsnClientPersistenceReadResult class for its result.
 */
package com.evvenex.asn;

public class AsnClientPersistenceReadOperation extends AbstractAsnOperation<AsnClientPersistenceReadArgument, AsnClientPersistenceReadResult, AsnRequestError>
{
	public AsnClientPersistenceReadOperation()
	{
		super("asnClientPersistenceRead", new AsnClientPersistenceReadArgument(), AsnClientPersistenceReadResult.class);
	}
}
