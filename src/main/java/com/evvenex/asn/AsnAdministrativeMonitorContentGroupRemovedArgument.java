/*
 * Argument of the group-removed event: the removed group, read-only and null until filled.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAdministrativeMonitorContentGroupRemovedArgument implements Serializable
{
	private AsnAdministrativeMonitorGroup adminMonitorGroupRemoved;

	public AsnAdministrativeMonitorGroup getAdminMonitorGroupRemoved() { return adminMonitorGroupRemoved; }
}
