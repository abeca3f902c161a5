/*
 * Declares the set-client-capabilities operation with its name string, a fresh argument and
 * AsnSetClientCapabilitiesResult as the result class.
 */
package com.evvenex.asn;

public class AsnSetClientCapabilitiesOperation extends AbstractAsnOperation<AsnSetClientCapabilitiesArgument, AsnSetClientCapabilitiesResult, AsnRequestError>
{
	public AsnSetClientCapabilitiesOperation()
	{
		super("asnSetClientCapabilities", new AsnSetClientCapabilitiesArgument(), AsnSetClientCapabilitiesResult.class);
	}
}
