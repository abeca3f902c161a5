/*
 * Write-only contact-image request that names the contact by an AsnNetDatabaseContactID plus a
 * known hash; both start null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnRequestContactImageArgument implements Serializable
{
	private AsnNetDatabaseContactID netDatabaseContactID;
	private String u8sKnownHash;

	public void setNetDatabaseContactID(AsnNetDatabaseContactID netDatabaseContactID) { this.netDatabaseContactID = netDatabaseContactID; }
	public void setU8sKnownHash(String u8sKnownHash) { this.u8sKnownHash = u8sKnownHash; }
}
