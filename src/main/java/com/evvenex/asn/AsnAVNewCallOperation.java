/*
 * Names asnAVNewCall; its Void result type marks an event.
 */
package com.evvenex.asn;

public class AsnAVNewCallOperation extends AbstractAsnOperation<AsnAVNewCallArgument, Void, AsnRequestError>
{
	public AsnAVNewCallOperation()
	{
		super("asnAVNewCall", new AsnAVNewCallArgument(), Void.class);
	}
}
