/*
 * Read-only conversation part of a chat event: participants, a deleted flag, a user-list change
 * code, a type, a name and the URIs of modified users, all exposed through getters.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatEventConversation implements Serializable
{
	private AsnChatParties asnChatParties;
	private Boolean bDeleted;
	private Integer iChatUserlistModify;
	private Integer iConversationType;
	private String u8sConversationName;
	/**
	 * All fields start null and have no setter here.
	 */
	private UTF8StringList u8sUsersModified;

	public AsnChatParties getAsnChatParties() { return asnChatParties; }
	public Boolean getBDeleted() { return bDeleted; }
	public Integer getIChatUserlistModify() { return iChatUserlistModify; }
	public Integer getIConversationType() { return iConversationType; }
	public String getU8sConversationName() { return u8sConversationName; }
	public UTF8StringList getU8sUsersModified() { return u8sUsersModified; }
}
