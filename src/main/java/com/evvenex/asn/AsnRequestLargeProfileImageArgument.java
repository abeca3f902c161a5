/*
 * Write-only request for a large profile image, naming the contact by a plain id string plus a
 * known hash.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnRequestLargeProfileImageArgument implements Serializable
{
	private String u8sContactID;
	private String u8sKnownHash;

	public void setU8sContactID(String u8sContactID) { this.u8sContactID = u8sContactID; }
	public void setU8sKnownHash(String u8sKnownHash) { this.u8sKnownHash = u8sKnownHash; }
}
