/*
 * Declares the set-dynamic-rights operation with its name string, a fresh argument and
 * AsnSetDynamicRightsResult.
 */
package com.evvenex.asn;

public class AsnSetDynamicRightsOperation extends AbstractAsnOperation<AsnSetDynamicRightsArgument, AsnSetDynamicRightsResult, AsnRequestError>
{
	public AsnSetDynamicRightsOperation()
	{
		super("asnSetDynamicRights", new AsnSetDynamicRightsArgument(), AsnSetDynamicRightsResult.class);
	}
}
