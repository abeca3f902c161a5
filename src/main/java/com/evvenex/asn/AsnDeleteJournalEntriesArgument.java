/*
 * Request data listing the connection IDs of the journal entries to delete; the list starts as
 * null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnDeleteJournalEntriesArgument implements Serializable
{
	private UTF8StringList u8sConnectionIDList;

	public void setU8sConnectionIDList(UTF8StringList u8sConnectionIDList) { this.u8sConnectionIDList = u8sConnectionIDList; }
}
