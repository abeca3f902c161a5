/*
 * Declares the presence-rights challenge operation; it passes Void.class as the result type, so no
 * result payload is declared.
 */
package com.evvenex.asn;

public class AsnMyPresenceRightsChallengeOperation extends AbstractAsnOperation<AsnMyPresenceRightsChallengeArgument, Void, AsnRequestError>
{
	public AsnMyPresenceRightsChallengeOperation()
	{
		super("asnMyPresenceRightsChallenge", new AsnMyPresenceRightsChallengeArgument(), Void.class);
	}
}
