/*
 * Names asnAdministrativeMonitorContentGroupAdded, whose Void result type marks it as an event.
 */
package com.evvenex.asn;

public class AsnAdministrativeMonitorContentGroupAddedOperation extends AbstractAsnOperation<AsnAdministrativeMonitorContentGroupAddedArgument, Void, AsnRequestError>
{
	public AsnAdministrativeMonitorContentGroupAddedOperation()
	{
		super("asnAdministrativeMonitorContentGroupAdded", new AsnAdministrativeMonitorContentGroupAddedArgument(), Void.class);
	}
}
