/*
 * Names asnAVCallRetrieve; its Void result type marks an event.
 */
package com.evvenex.asn;

public class AsnAVCallRetrieveOperation extends AbstractAsnOperation<AsnAVCallMessageArgument, Void, AsnRequestError>
{
	public AsnAVCallRetrieveOperation()
	{
		super("asnAVCallRetrieve", new AsnAVCallMessageArgument(), Void.class);
	}
}
