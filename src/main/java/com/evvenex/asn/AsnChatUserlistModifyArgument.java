/*
 * Write-only request to change a conversation's user list, holding a change code as a plain
 * Integer, the conversation ID and the affected user URIs.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatUserlistModifyArgument implements Serializable
{
	private Integer iChatUserlistModify;
	private String u8sConversationID;
	private UTF8StringList u8sUserURIs;

	public void setIChatUserlistModify(Integer iChatUserlistModify) { this.iChatUserlistModify = iChatUserlistModify; }
	public void setU8sConversationID(String u8sConversationID) { this.u8sConversationID = u8sConversationID; }
	public void setU8sUserURIs(UTF8StringList u8sUserURIs) { this.u8sUserURIs = u8sUserURIs; }
}
