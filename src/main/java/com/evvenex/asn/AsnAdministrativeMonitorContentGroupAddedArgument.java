/*
 * Argument of the group-added event: the added group, read-only and null until filled.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAdministrativeMonitorContentGroupAddedArgument implements Serializable
{
	private AsnAdministrativeMonitorGroup adminMonitorGroupAdded;

	public AsnAdministrativeMonitorGroup getAdminMonitorGroupAdded() { return adminMonitorGroupAdded; }
}
