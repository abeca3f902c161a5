/*
 * Holds a named cluster of content groups, the outer level of the cluster, group and item nesting.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnClientContentGroupCluster implements Serializable
{
	private AsnClientContentGroupList listGroups = new AsnClientContentGroupList();
	private String u8sID = "";
	private String u8sName;
	/**
	 * This Integer has only a setter, so it stays null until set and cannot be read back through
	 * this class.
	 */
	private Integer iIsEditable;

	public AsnClientContentGroupList getListGroups() { return listGroups; }
	public void setListGroups(AsnClientContentGroupList listGroups) { this.listGroups = listGroups; }
	public String getU8sID() { return u8sID; }
	public void setU8sID(String u8sID) { this.u8sID = u8sID; }
	public String getU8sName() { return u8sName; }
	public void setU8sName(String u8sName) { this.u8sName = u8sName; }
	public void setIIsEditable(Integer iIsEditable) { this.iIsEditable = iIsEditable; }
}
