/*
 * Names asnAVCallHold, an event carrying an AsnAVCallMessageArgument.
 */
package com.evvenex.asn;

public class AsnAVCallHoldOperation extends AbstractAsnOperation<AsnAVCallMessageArgument, Void, AsnRequestError>
{
	public AsnAVCallHoldOperation()
	{
		super("asnAVCallHold", new AsnAVCallMessageArgument(), Void.class);
	}
}
