/*
 * Operation named asnChatDatabaseMaintenance; its result type is Void, so the only possible result
 * value is null.
 */
package com.evvenex.asn;

public class AsnChatDatabaseMaintenanceOperation extends AbstractAsnOperation<AsnChatDatabaseMaintenanceArgument, Void, AsnRequestError>
{
	public AsnChatDatabaseMaintenanceOperation()
	{
		super("asnChatDatabaseMaintenance", new AsnChatDatabaseMaintenanceArgument(), Void.class);
	}
}
