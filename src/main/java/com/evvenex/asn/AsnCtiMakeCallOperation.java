/*
 * Declares the asnCtiMakeCall operation, pairing a fresh argument with the make-call result class.
 */
package com.evvenex.asn;

public class AsnCtiMakeCallOperation extends AbstractAsnOperation<AsnCtiMakeCallArgument, AsnCtiMakeCallResult, AsnRequestError>
{
	public AsnCtiMakeCallOperation()
	{
		super("asnCtiMakeCall", new AsnCtiMakeCallArgument(), AsnCtiMakeCallResult.class);
	}
}
