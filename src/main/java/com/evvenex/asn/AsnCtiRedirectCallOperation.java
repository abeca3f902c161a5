/*
 * Declares the asnCtiRedirectCall operation, pairing a fresh argument with the redirect-call
 * result class.
 */
package com.evvenex.asn;

public class AsnCtiRedirectCallOperation extends AbstractAsnOperation<AsnCtiRedirectCallArgument, AsnCtiRedirectCallResult, AsnRequestError>
{
	public AsnCtiRedirectCallOperation()
	{
		super("asnCtiRedirectCall", new AsnCtiRedirectCallArgument(), AsnCtiRedirectCallResult.class);
	}
}
