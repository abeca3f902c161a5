/*
 * Names asnAdministrativeMonitorContentGroupChanged, whose Void result type marks it as an event.
 */
package com.evvenex.asn;

public class AsnAdministrativeMonitorContentGroupChangedOperation extends AbstractAsnOperation<AsnAdministrativeMonitorContentGroupChangedArgument, Void, AsnRequestError>
{
	public AsnAdministrativeMonitorContentGroupChangedOperation()
	{
		super("asnAdministrativeMonitorContentGroupChanged", new AsnAdministrativeMonitorContentGroupChangedArgument(), Void.class);
	}
}
