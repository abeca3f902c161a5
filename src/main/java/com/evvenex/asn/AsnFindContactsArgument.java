/*
 * Request data carrying the find options for a contact search; the field is write-only.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnFindContactsArgument implements Serializable
{
	private AsnNetDatabaseFindOptions findOptions;

	public void setFindOptions(AsnNetDatabaseFindOptions findOptions) { this.findOptions = findOptions; }
}
