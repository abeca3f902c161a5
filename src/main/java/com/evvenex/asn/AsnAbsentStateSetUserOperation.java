/*
 * Names asnAbsentStateSetUser, a request whose result type is the empty
 * AsnAbsentStateSetUserResult.
 */
package com.evvenex.asn;

public class AsnAbsentStateSetUserOperation extends AbstractAsnOperation<AsnAbsentStateSetUserArgument, AsnAbsentStateSetUserResult, AsnRequestError>
{
	public AsnAbsentStateSetUserOperation()
	{
		super("asnAbsentStateSetUser", new AsnAbsentStateSetUserArgument(), AsnAbsentStateSetUserResult.class);
	}
}
