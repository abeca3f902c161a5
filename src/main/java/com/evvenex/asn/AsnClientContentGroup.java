/*
 * Holds one named group of content items, along with an ID and an editable flag.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnClientContentGroup implements Serializable
{
	/**
	 * This is a primitive int, so an unset flag reads as 0, where clusters and items use a
	 * nullable Integer.
	 */
	private int iIsEditable;
	private AsnClientContentItemList listItems = new AsnClientContentItemList();
	/**
	 * A fresh group has an empty-string ID but a null name.
	 */
	private String u8sID = "";
	private String u8sName;

	public int getIIsEditable() { return iIsEditable; }
	public void setIIsEditable(int iIsEditable) { this.iIsEditable = iIsEditable; }
	public AsnClientContentItemList getListItems() { return listItems; }
	public void setListItems(AsnClientContentItemList listItems) { this.listItems = listItems; }
	public String getU8sID() { return u8sID; }
	public void setU8sID(String u8sID) { this.u8sID = u8sID; }
	public String getU8sName() { return u8sName; }
	public void setU8sName(String u8sName) { this.u8sName = u8sName; }
}
