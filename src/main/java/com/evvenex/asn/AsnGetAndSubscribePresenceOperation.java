/*
 * Declares the asnGetAndSubscribePresence operation, pairing a fresh argument with the
 * get-and-subscribe-presence result class.
 */
package com.evvenex.asn;

public class AsnGetAndSubscribePresenceOperation extends AbstractAsnOperation<AsnGetAndSubscribePresenceArgument, AsnGetAndSubscribePresenceResult, AsnRequestError>
{
	public AsnGetAndSubscribePresenceOperation()
	{
		super("asnGetAndSubscribePresence", new AsnGetAndSubscribePresenceArgument(), AsnGetAndSubscribePresenceResult.class);
	}
}
