/*
 * Declares the contact-image request operation with its name string, a fresh argument and
 * AsnRequestContactImageResult as the result class.
 */
package com.evvenex.asn;

public class AsnRequestContactImageOperation extends AbstractAsnOperation<AsnRequestContactImageArgument, AsnRequestContactImageResult, AsnRequestError>
{
	public AsnRequestContactImageOperation()
	{
		super("asnRequestContactImage", new AsnRequestContactImageArgument(), AsnRequestContactImageResult.class);
	}
}
