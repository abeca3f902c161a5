/*
 * Holds a conversation list that starts empty and has no setter, only a getter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatGetConversationsResult implements Serializable
{
	private AsnChatConversationList asnConversationList = new AsnChatConversationList();

	public AsnChatConversationList getAsnConversationList() { return asnConversationList; }
}
