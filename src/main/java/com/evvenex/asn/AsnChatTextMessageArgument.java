/*
 * Text chat message request holding the message text, a conversation ID and name, recipient URIs,
 * a reply sequence ID and a cross-reference ID. Only the cross-reference ID can be read back; the
 * rest are set-only.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatTextMessageArgument implements Serializable
{
	private String u8sEventCrossRefID;
	/**
	 * Boxed, so it stays null unless a reply sequence ID is set.
	 */
	private Integer iReplyToSequenceID;
	private String u8sConversationID;
	private String u8sConversationName;
	private String u8sMessage;
	private UTF8StringList u8sRecipientURIs;

	public String getU8sEventCrossRefID() { return u8sEventCrossRefID; }
	public void setU8sEventCrossRefID(String u8sEventCrossRefID) { this.u8sEventCrossRefID = u8sEventCrossRefID; }
	public void setIReplyToSequenceID(Integer iReplyToSequenceID) { this.iReplyToSequenceID = iReplyToSequenceID; }
	public void setU8sConversationID(String u8sConversationID) { this.u8sConversationID = u8sConversationID; }
	public void setU8sConversationName(String u8sConversationName) { this.u8sConversationName = u8sConversationName; }
	public void setU8sMessage(String u8sMessage) { this.u8sMessage = u8sMessage; }
	public void setU8sRecipientURIs(UTF8StringList u8sRecipientURIs) { this.u8sRecipientURIs = u8sRecipientURIs; }
}
