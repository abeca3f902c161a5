/*
 * Holds asnRemoteContact, read-only and null until filled.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAVNewCallParams implements Serializable
{
	private AsnNetDatabaseContact asnRemoteContact;

	public AsnNetDatabaseContact getAsnRemoteContact() { return asnRemoteContact; }
}
