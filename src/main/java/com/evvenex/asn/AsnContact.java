/*
 * Read-only view of a contact with its ID, presence state, static rights, absent state and remote
 * contact details.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnContact implements Serializable
{
	private AsnAbsentState asnAbsentState;
	/**
	 * This is the only field given an initial object, so getAsnRemoteContact never returns null on
	 * a fresh contact.
	 */
	private AsnNetDatabaseContact asnRemoteContact = new AsnNetDatabaseContact();
	private Integer iPresenceState;
	private Integer iStaticRights;
	private String u8sContactId;

	public AsnAbsentState getAsnAbsentState() { return asnAbsentState; }
	public AsnNetDatabaseContact getAsnRemoteContact() { return asnRemoteContact; }
	public Integer getIPresenceState() { return iPresenceState; }
	public Integer getIStaticRights() { return iStaticRights; }
	public String getU8sContactId() { return u8sContactId; }
}
