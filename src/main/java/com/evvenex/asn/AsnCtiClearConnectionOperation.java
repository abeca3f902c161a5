/*
 * Declares the asnCtiClearConnection operation, pairing a fresh argument with the clear-connection
 * result class.
 */
package com.evvenex.asn;

public class AsnCtiClearConnectionOperation extends AbstractAsnOperation<AsnCtiClearConnectionArgument, AsnCtiClearConnectionResult, AsnRequestError>
{
	public AsnCtiClearConnectionOperation()
	{
		super("asnCtiClearConnection", new AsnCtiClearConnectionArgument(), AsnCtiClearConnectionResult.class);
	}
}
