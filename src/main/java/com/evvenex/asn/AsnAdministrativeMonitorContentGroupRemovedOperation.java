/*
 * Names asnAdministrativeMonitorContentGroupRemoved, whose Void result type marks it as an event.
 */
package com.evvenex.asn;

public class AsnAdministrativeMonitorContentGroupRemovedOperation extends AbstractAsnOperation<AsnAdministrativeMonitorContentGroupRemovedArgument, Void, AsnRequestError>
{
	public AsnAdministrativeMonitorContentGroupRemovedOperation()
	{
		super("asnAdministrativeMonitorContentGroupRemoved", new AsnAdministrativeMonitorContentGroupRemovedArgument(), Void.class);
	}
}
