/*
 * Holds one content entry: its contact ID list, the selected contact ID, an ID, a presence ID and
 * an editable flag.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnClientContentItem implements Serializable
{
	/**
	 * Starts as an empty list, while the selected ID starts as null.
	 */
	private AsnNetDatabaseContactIDList listNetDatabaseContactIDs = new AsnNetDatabaseContactIDList();
	private AsnNetDatabaseContactID selectedNetDatabaseContactID;
	/**
	 * These three fields have setters only, so once set they cannot be read back through this
	 * class.
	 */
	private Integer iIsEditable;
	private String u8sID;
	private String u8sPresenceID;

	public AsnNetDatabaseContactIDList getListNetDatabaseContactIDs() { return listNetDatabaseContactIDs; }
	public void setListNetDatabaseContactIDs(AsnNetDatabaseContactIDList listNetDatabaseContactIDs) { this.listNetDatabaseContactIDs = listNetDatabaseContactIDs; }
	public AsnNetDatabaseContactID getSelectedNetDatabaseContactID() { return selectedNetDatabaseContactID; }
	public void setSelectedNetDatabaseContactID(AsnNetDatabaseContactID selectedNetDatabaseContactID) { this.selectedNetDatabaseContactID = selectedNetDatabaseContactID; }
	public void setIIsEditable(Integer iIsEditable) { this.iIsEditable = iIsEditable; }
	public void setU8sID(String u8sID) { this.u8sID = u8sID; }
	public void setU8sPresenceID(String u8sPresenceID) { this.u8sPresenceID = u8sPresenceID; }
}
