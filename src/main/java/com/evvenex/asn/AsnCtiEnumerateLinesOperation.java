/*
 * Declares the asnCtiEnumerateLines operation, pairing its empty argument with the enumerate-lines
 * result class.
 */
package com.evvenex.asn;

public class AsnCtiEnumerateLinesOperation extends AbstractAsnOperation<AsnCtiEnumerateLinesArgument, AsnCtiEnumerateLinesResult, AsnRequestError>
{
	public AsnCtiEnumerateLinesOperation()
	{
		super("asnCtiEnumerateLines", new AsnCtiEnumerateLinesArgument(), AsnCtiEnumerateLinesResult.class);
	}
}
