/*
 * Names asnAVConnect; its Void result type marks an event.
 */
package com.evvenex.asn;

public class AsnAVConnectOperation extends AbstractAsnOperation<AsnAVConnectArgument, Void, AsnRequestError>
{
	public AsnAVConnectOperation()
	{
		super("asnAVConnect", new AsnAVConnectArgument(), Void.class);
	}
}
