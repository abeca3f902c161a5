/*
 * Declares the asnCtiDialDigits operation, pairing a fresh argument with the dial-digits result
 * class.
 */
package com.evvenex.asn;

public class AsnCtiDialDigitsOperation extends AbstractAsnOperation<AsnCtiDialDigitsArgument, AsnCtiDialDigitsResult, AsnRequestError>
{
	public AsnCtiDialDigitsOperation()
	{
		super("asnCtiDialDigits", new AsnCtiDialDigitsArgument(), AsnCtiDialDigitsResult.class);
	}
}
