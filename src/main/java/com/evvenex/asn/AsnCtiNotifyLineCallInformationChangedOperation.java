/*
 * Declares the asnCtiNotifyLineCallInformationChanged operation with a Void result type, so no
 * result value can exist.
 */
package com.evvenex.asn;

public class AsnCtiNotifyLineCallInformationChangedOperation extends AbstractAsnOperation<AsnCtiNotifyLineCallInformationChangedArgument, Void, AsnRequestError>
{
	public AsnCtiNotifyLineCallInformationChangedOperation()
	{
		super("asnCtiNotifyLineCallInformationChanged", new AsnCtiNotifyLineCallInformationChangedArgument(), Void.class);
	}
}
