/*
 * Write-only overview request: the last known global transaction ID, a cap on conversations, a
 * number of last messages and a cross-reference ID for the event list.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatGetConversationOverviewArgument implements Serializable
{
	/**
	 * Boxed, so it stays null until a setter runs.
	 */
	private Integer iLastKnownGlobTransactionID;
	private Integer iMaxConversations;
	private Integer iNumLastMessages;
	private String u8sEventListCrossRefID;

	public void setILastKnownGlobTransactionID(Integer iLastKnownGlobTransactionID) { this.iLastKnownGlobTransactionID = iLastKnownGlobTransactionID; }
	public void setIMaxConversations(Integer iMaxConversations) { this.iMaxConversations = iMaxConversations; }
	public void setINumLastMessages(Integer iNumLastMessages) { this.iNumLastMessages = iNumLastMessages; }
	public void setU8sEventListCrossRefID(String u8sEventListCrossRefID) { this.u8sEventListCrossRefID = u8sEventListCrossRefID; }
}
