/*
 * Carries one boxed deletion sequence ID with a getter and no setter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatDatabaseMaintenanceArgument implements Serializable
{
	private Integer iDeletedToSequenceID;

	public Integer getIDeletedToSequenceID() { return iDeletedToSequenceID; }
}
