/*
 * Declares the STUN and TURN request operation with its name string, an empty argument and
 * AsnRequestSTUNandTURNResult as the result class.
 */
package com.evvenex.asn;

public class AsnRequestSTUNandTURNOperation extends AbstractAsnOperation<AsnRequestSTUNandTURNArgument, AsnRequestSTUNandTURNResult, AsnRequestError>
{
	public AsnRequestSTUNandTURNOperation()
	{
		super("asnRequestSTUNandTURN", new AsnRequestSTUNandTURNArgument(), AsnRequestSTUNandTURNResult.class);
	}
}
