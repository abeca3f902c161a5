/*
 * Typing status for one conversation: a boxed typing flag, the conversation ID and the sender URI,
 * each readable and settable. All start null, so an unset flag is neither true nor false.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatUserStatusArgument implements Serializable
{
	private Boolean bUserTyping;
	private String u8sConversationID;
	private String u8sSenderURI;

	public Boolean getBUserTyping() { return bUserTyping; }
	public void setBUserTyping(Boolean bUserTyping) { this.bUserTyping = bUserTyping; }
	public String getU8sConversationID() { return u8sConversationID; }
	public void setU8sConversationID(String u8sConversationID) { this.u8sConversationID = u8sConversationID; }
	public String getU8sSenderURI() { return u8sSenderURI; }
	public void setU8sSenderURI(String u8sSenderURI) { this.u8sSenderURI = u8sSenderURI; }
}
