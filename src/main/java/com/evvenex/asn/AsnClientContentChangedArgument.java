/*
 * Read-only content change notice holding added or changed contacts, removed contact IDs, the
 * group structure and a revision number; it has the same fields as AsnChangeClientContentArgument
 * except the editable marker.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnClientContentChangedArgument implements Serializable
{
	private AsnNetDatabaseContactList addedOrChangedContacts;
	private Integer iRevision;
	private AsnClientContentGroupClusterList listContentstructure;
	private AsnNetDatabaseContactIDList removedContacts;

	public AsnNetDatabaseContactList getAddedOrChangedContacts() { return addedOrChangedContacts; }
	public Integer getIRevision() { return iRevision; }
	public AsnClientContentGroupClusterList getListContentstructure() { return listContentstructure; }
	public AsnNetDatabaseContactIDList getRemovedContacts() { return removedContacts; }
}
