/*
 * Declares the large-profile-image request operation, giving the superclass its name string, a
 * fresh argument and AsnRequestLargeProfileImageResult.
 */
package com.evvenex.asn;

public class AsnRequestLargeProfileImageOperation extends AbstractAsnOperation<AsnRequestLargeProfileImageArgument, AsnRequestLargeProfileImageResult, AsnRequestError>
{
	public AsnRequestLargeProfileImageOperation()
	{
		super("asnRequestLargeProfileImage", new AsnRequestLargeProfileImageArgument(), AsnRequestLargeProfileImageResult.class);
	}
}
