/*
 * Read-only group holding a name, a URI that defaults to "", and a contact-ID list that starts
 * empty rather than null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAdministrativeMonitorGroup implements Serializable
{
	private UTF8StringList listContactIDs = new UTF8StringList();
	private String u8sGroupName;
	private String u8sGroupURI = "";

	public UTF8StringList getListContactIDs() { return listContactIDs; }
	public String getU8sGroupName() { return u8sGroupName; }
	public String getU8sGroupURI() { return u8sGroupURI; }
}
