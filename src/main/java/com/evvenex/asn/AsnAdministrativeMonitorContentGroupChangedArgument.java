/*
 * Argument of the group-changed event: the changed group, read-only and null until filled.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAdministrativeMonitorContentGroupChangedArgument implements Serializable
{
	private AsnAdministrativeMonitorGroup adminMonitorGroupChanged;

	public AsnAdministrativeMonitorGroup getAdminMonitorGroupChanged() { return adminMonitorGroupChanged; }
}
