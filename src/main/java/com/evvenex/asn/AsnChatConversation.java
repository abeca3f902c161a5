/*
 * Mutable conversation record holding participants, a sequence ID, a type code, an ID and a name,
 * each with a getter and a setter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatConversation implements Serializable
{
	/**
	 * Starts as an empty participant list; a setter may replace it with another list or with null.
	 */
	private AsnChatParties asnChatParties = new AsnChatParties();
	/**
	 * Primitive ints, so unset values read as 0 instead of null.
	 */
	private int iConvSequenceID;
	private int iConversationType;
	/**
	 * Strings start empty rather than null; a setter can still store null.
	 */
	private String u8sConversationID = "";
	private String u8sConversationName = "";

	public AsnChatParties getAsnChatParties() { return asnChatParties; }
	public void setAsnChatParties(AsnChatParties asnChatParties) { this.asnChatParties = asnChatParties; }
	public int getIConvSequenceID() { return iConvSequenceID; }
	public void setIConvSequenceID(int iConvSequenceID) { this.iConvSequenceID = iConvSequenceID; }
	public int getIConversationType() { return iConversationType; }
	public void setIConversationType(int iConversationType) { this.iConversationType = iConversationType; }
	public String getU8sConversationID() { return u8sConversationID; }
	public void setU8sConversationID(String u8sConversationID) { this.u8sConversationID = u8sConversationID; }
	public String getU8sConversationName() { return u8sConversationName; }
	public void setU8sConversationName(String u8sConversationName) { this.u8sConversationName = u8sConversationName; }
}
