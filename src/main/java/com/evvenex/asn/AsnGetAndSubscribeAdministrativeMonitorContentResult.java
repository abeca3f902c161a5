/*
 * Returns the administrative monitor groups in a list that starts empty, so the getter never
 * returns null on a fresh result.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnGetAndSubscribeAdministrativeMonitorContentResult implements Serializable
{
	private AsnAdministrativeMonitorGroupList listAdministrativeMonitorGroups = new AsnAdministrativeMonitorGroupList();

	public AsnAdministrativeMonitorGroupList getListAdministrativeMonitorGroups() { return listAdministrativeMonitorGroups; }
}
