/*
 * Declares the asnClientPersistenceEvent operation with a Void result type, so no result value can
 * exist.
 */
package com.evvenex.asn;

public class AsnClientPersistenceEventOperation extends AbstractAsnOperation<AsnClientPersistenceEventArgument, Void, AsnRequestError>
{
	public AsnClientPersistenceEventOperation()
	{
		super("asnClientPersistenceEvent", new AsnClientPersistenceEventArgument(), Void.class);
	}
}
