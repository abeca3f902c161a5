/*
 * Declares the STUN/TURN config-changed operation, passing Void.class, so it declares no result
 * payload.
 */
package com.evvenex.asn;

public class AsnSTUNandTURNConfigChangedOperation extends AbstractAsnOperation<AsnSTUNandTURNConfigChangedArgument, Void, AsnRequestError>
{
	public AsnSTUNandTURNConfigChangedOperation()
	{
		super("asnSTUNandTURNConfigChanged", new AsnSTUNandTURNConfigChangedArgument(), Void.class);
	}
}
