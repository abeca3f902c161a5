/*
 * Write-only set of message sequence IDs, given as a SEQInteger plus a last sequence ID, both null
 * until set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatSequenceIDSet implements Serializable
{
	private SEQInteger asnSequenceIDs;
	private Integer iLastSequenceID;

	public void setAsnSequenceIDs(SEQInteger asnSequenceIDs) { this.asnSequenceIDs = asnSequenceIDs; }
	public void setILastSequenceID(Integer iLastSequenceID) { this.iLastSequenceID = iLastSequenceID; }
}
