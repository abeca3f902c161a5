/*
 * Declares the presence-update notification, passing Void.class, so it declares no result payload.
 */
package com.evvenex.asn;

public class AsnUpdatePresenceOperation extends AbstractAsnOperation<AsnUpdatePresenceArgument, Void, AsnRequestError>
{
	public AsnUpdatePresenceOperation()
	{
		super("asnUpdatePresence", new AsnUpdatePresenceArgument(), Void.class);
	}
}
