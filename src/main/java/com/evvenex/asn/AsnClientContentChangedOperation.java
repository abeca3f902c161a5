/*
 * Declares the asnClientContentChanged operation; its result type is Void, so no result value can
 * exist.
 */
package com.evvenex.asn;

public class AsnClientContentChangedOperation extends AbstractAsnOperation<AsnClientContentChangedArgument, Void, AsnRequestError>
{
	public AsnClientContentChangedOperation()
	{
		super("asnClientContentChanged", new AsnClientContentChangedArgument(), Void.class);
	}
}
