/*
 * Declares the asnClientPersistenceSubscribe operation, passing its name, a fresh subscribe
 * argument and the result class to the base class.
 */
package com.evvenex.asn;

public class AsnClientPersistenceSubscribeOperation extends AbstractAsnOperation<AsnClientPersistenceSubscribeArgument, AsnClientPersistenceSubscribeResult, AsnRequestError>
{
	public AsnClientPersistenceSubscribeOperation()
	{
		super("asnClientPersistenceSubscribe", new AsnClientPersistenceSubscribeArgument(), AsnClientPersistenceSubscribeResult.class);
	}
}
