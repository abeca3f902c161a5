/*
 * Write-only request holding one conversation ID, null until its setter runs.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatGetConversationsArgument implements Serializable
{
	private String u8sConversationID;

	public void setU8sConversationID(String u8sConversationID) { this.u8sConversationID = u8sConversationID; }
}
