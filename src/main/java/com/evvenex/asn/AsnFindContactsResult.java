/*
 * Returns two contact lists and optional parameters; both lists start empty, while
 * getOptionalParams can return null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnFindContactsResult implements Serializable
{
	private AsnNetDatabaseContactList contactList = new AsnNetDatabaseContactList();
	private AsnNetDatabaseContactList listFoundRemoteContacts = new AsnNetDatabaseContactList();
	private AsnOptionalParameters optionalParams;

	public AsnNetDatabaseContactList getContactList() { return contactList; }
	public AsnNetDatabaseContactList getListFoundRemoteContacts() { return listFoundRemoteContacts; }
	public AsnOptionalParameters getOptionalParams() { return optionalParams; }
}
