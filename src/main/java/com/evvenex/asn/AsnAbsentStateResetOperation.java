/*
 * Names asnAbsentStateReset, a request whose result type is the empty AsnAbsentStateResetResult.
 */
package com.evvenex.asn;

public class AsnAbsentStateResetOperation extends AbstractAsnOperation<AsnAbsentStateResetArgument, AsnAbsentStateResetResult, AsnRequestError>
{
	public AsnAbsentStateResetOperation()
	{
		super("asnAbsentStateReset", new AsnAbsentStateResetArgument(), AsnAbsentStateResetResult.class);
	}
}
