/*
 * Names asnAVCallMessage; its Void result type marks an event.
 */
package com.evvenex.asn;

public class AsnAVCallMessageOperation extends AbstractAsnOperation<AsnAVCallMessageArgument, Void, AsnRequestError>
{
	public AsnAVCallMessageOperation()
	{
		super("asnAVCallMessage", new AsnAVCallMessageArgument(), Void.class);
	}
}
