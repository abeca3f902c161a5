/*
 * Write-only request that sets one read flag for a list of connection ids; both fields start null
 * until set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnUpdateJournalReadFlagArgument implements Serializable
{
	private Boolean bReadFlag;
	private UTF8StringList u8sConnectionIDList;

	public void setBReadFlag(Boolean bReadFlag) { this.bReadFlag = bReadFlag; }
	public void setU8sConnectionIDList(UTF8StringList u8sConnectionIDList) { this.u8sConnectionIDList = u8sConnectionIDList; }
}
