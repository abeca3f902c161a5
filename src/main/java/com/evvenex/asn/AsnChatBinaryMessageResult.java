/*
 * Result carrying a conversation ID and a conversation sequence number, both boxed and exposed
 * only through getters.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatBinaryMessageResult implements Serializable
{
	private Integer iConvSequenceID;
	private String u8sConversationID;

	public Integer getIConvSequenceID() { return iConvSequenceID; }
	public String getU8sConversationID() { return u8sConversationID; }
}
