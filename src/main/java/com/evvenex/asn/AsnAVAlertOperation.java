/*
 * Names asnAVAlert; the Void result type marks it as an event.
 */
package com.evvenex.asn;

public class AsnAVAlertOperation extends AbstractAsnOperation<AsnAVAlertArgument, Void, AsnRequestError>
{
	public AsnAVAlertOperation()
	{
		super("asnAVAlert", new AsnAVAlertArgument(), Void.class);
	}
}
