/*
 * Write-only request that sets dynamic rights, holding a rights integer plus owner and remote
 * contact ids, all null until set. The integer is not checked against any enum in this class.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnSetDynamicRightsArgument implements Serializable
{
	private Integer iDynamicRights;
	private String u8sOwnerContactID;
	private String u8sRemoteContactID;

	public void setIDynamicRights(Integer iDynamicRights) { this.iDynamicRights = iDynamicRights; }
	public void setU8sOwnerContactID(String u8sOwnerContactID) { this.u8sOwnerContactID = u8sOwnerContactID; }
	public void setU8sRemoteContactID(String u8sRemoteContactID) { this.u8sRemoteContactID = u8sRemoteContactID; }
}
