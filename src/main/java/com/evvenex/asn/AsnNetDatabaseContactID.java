/*
 * Mutable holder for the three strings that identify a contact, all null until set.
 * AsnRequestContactImageArgument takes one to name the contact whose image is requested.
 */
package com.evvenex.asn;

import java.io.Serializable;

/** Identifies a contact by entry id, database and store. */
public class AsnNetDatabaseContactID implements Serializable
{
	private String u8sEntryID;
	private String u8sEntryIDDB;
	private String u8sEntryIDStore;

	public String getU8sEntryID() { return u8sEntryID; }
	public void setU8sEntryID(String u8sEntryID) { this.u8sEntryID = u8sEntryID; }
	public String getU8sEntryIDDB() { return u8sEntryIDDB; }
	public void setU8sEntryIDDB(String u8sEntryIDDB) { this.u8sEntryIDDB = u8sEntryIDDB; }
	public String getU8sEntryIDStore() { return u8sEntryIDStore; }
	public void setU8sEntryIDStore(String u8sEntryIDStore) { this.u8sEntryIDStore = u8sEntryIDStore; }
}
