/*
 * Write-only search request holding a search string, a conversation ID, a maximum event count and
 * an offset, all boxed and null until their setters run.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatFindEventsArgument implements Serializable
{
	private Integer iMaxEvents;
	private Integer iOffset;
	private String u8sConversationID;
	private String u8sSearchString;

	public void setIMaxEvents(Integer iMaxEvents) { this.iMaxEvents = iMaxEvents; }
	public void setIOffset(Integer iOffset) { this.iOffset = iOffset; }
	public void setU8sConversationID(String u8sConversationID) { this.u8sConversationID = u8sConversationID; }
	public void setU8sSearchString(String u8sSearchString) { this.u8sSearchString = u8sSearchString; }
}
