/*
 * Write-only argument describing a content change: contacts added or changed, contact IDs removed,
 * the group structure, a revision number and an editable marker.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChangeClientContentArgument implements Serializable
{
	private AsnNetDatabaseContactList addedOrChangedContacts;
	/**
	 * An Integer, not a Boolean; any value is accepted.
	 */
	private Integer iIsEditable;
	/**
	 * Revision number passed through unchanged; no ordering is checked here.
	 */
	private Integer iRevision;
	private AsnClientContentGroupClusterList listContentstructure;
	private AsnNetDatabaseContactIDList removedContacts;

	public void setAddedOrChangedContacts(AsnNetDatabaseContactList addedOrChangedContacts) { this.addedOrChangedContacts = addedOrChangedContacts; }
	public void setIIsEditable(Integer iIsEditable) { this.iIsEditable = iIsEditable; }
	public void setIRevision(Integer iRevision) { this.iRevision = iRevision; }
	public void setListContentstructure(AsnClientContentGroupClusterList listContentstructure) { this.listContentstructure = listContentstructure; }
	public void setRemovedContacts(AsnNetDatabaseContactIDList removedContacts) { this.removedContacts = removedContacts; }
}
