/*
 * Names asnAVDropCall; its Void result type marks an event.
 */
package com.evvenex.asn;

public class AsnAVDropCallOperation extends AbstractAsnOperation<AsnAVDropCallArgument, Void, AsnRequestError>
{
	public AsnAVDropCallOperation()
	{
		super("asnAVDropCall", new AsnAVDropCallArgument(), Void.class);
	}
}
