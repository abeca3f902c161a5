/*
 * Write-only request to set a status on chosen messages of one conversation, with a
 * cross-reference ID; the status is a plain Integer.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatSetMessagesStatusArgument implements Serializable
{
	/**
	 * Chooses which messages the status applies to.
	 */
	private AsnChatSequenceIDSet asnSequenceIDSet;
	private Integer iStatus;
	private String u8sConversationID;
	private String u8sEventCrossRefID;

	public void setAsnSequenceIDSet(AsnChatSequenceIDSet asnSequenceIDSet) { this.asnSequenceIDSet = asnSequenceIDSet; }
	public void setIStatus(Integer iStatus) { this.iStatus = iStatus; }
	public void setU8sConversationID(String u8sConversationID) { this.u8sConversationID = u8sConversationID; }
	public void setU8sEventCrossRefID(String u8sEventCrossRefID) { this.u8sEventCrossRefID = u8sEventCrossRefID; }
}
