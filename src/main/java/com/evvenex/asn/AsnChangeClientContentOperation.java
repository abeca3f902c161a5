/*
 * Operation named asnChangeClientContent, pairing a new argument with its result class and
 * AsnRequestError errors.
 */
package com.evvenex.asn;

public class AsnChangeClientContentOperation extends AbstractAsnOperation<AsnChangeClientContentArgument, AsnChangeClientContentResult, AsnRequestError>
{
	public AsnChangeClientContentOperation()
	{
		super("asnChangeClientContent", new AsnChangeClientContentArgument(), AsnChangeClientContentResult.class);
	}
}
