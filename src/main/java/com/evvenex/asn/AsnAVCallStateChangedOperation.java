/*
 * Names asnAVCallStateChanged, whose Void result type marks an event.
 */
package com.evvenex.asn;

public class AsnAVCallStateChangedOperation extends AbstractAsnOperation<AsnAVCallStateChangedArgument, Void, AsnRequestError>
{
	public AsnAVCallStateChangedOperation()
	{
		super("asnAVCallStateChanged", new AsnAVCallStateChangedArgument(), Void.class);
	}
}
