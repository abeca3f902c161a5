/*
 * Declares the subscribe-client-content operation with its name string, a fresh argument and
 * AsnSubscribeClientContentResult as the result class.
 */
package com.evvenex.asn;

public class AsnSubscribeClientContentOperation extends AbstractAsnOperation<AsnSubscribeClientContentArgument, AsnSubscribeClientContentResult, AsnRequestError>
{
	public AsnSubscribeClientContentOperation()
	{
		super("asnSubscribeClientContent", new AsnSubscribeClientContentArgument(), AsnSubscribeClientContentResult.class);
	}
}
