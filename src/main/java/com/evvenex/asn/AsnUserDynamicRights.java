/*
 * Per-object rights entry. The presence rights start at 0, the value of
 * AsnPresenceCommonRights.EBLOCKED, and are settable. The object id starts null and has only a
 * getter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnUserDynamicRights implements Serializable
{
	private Integer iPresenceRights = 0;
	private String u8sObjectID;

	public Integer getIPresenceRights() { return iPresenceRights; }
	public void setIPresenceRights(Integer iPresenceRights) { this.iPresenceRights = iPresenceRights; }
	public String getU8sObjectID() { return u8sObjectID; }
}
