/*
 * Names asnAVMakeCall, a request whose reply is parsed as an AsnAVMakeCallResult.
 */
package com.evvenex.asn;

public class AsnAVMakeCallOperation extends AbstractAsnOperation<AsnAVMakeCallArgument, AsnAVMakeCallResult, AsnRequestError>
{
	public AsnAVMakeCallOperation()
	{
		super("asnAVMakeCall", new AsnAVMakeCallArgument(), AsnAVMakeCallResult.class);
	}
}
