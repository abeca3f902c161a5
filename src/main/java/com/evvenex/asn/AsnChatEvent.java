/*
 * Describes one chat event, which may carry conversation details, a message, or both, plus a
 * creation time, sequence and transaction IDs, an error code, optional parameters and the sender
 * URI. A message can in turn reference another AsnChatEvent as its reply target, so events can
 * nest.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatEvent implements Serializable
{
	/**
	 * Exposed through a getter only; no setter exists in this class.
	 */
	private AsnChatEventConversation asnChatConversation;
	private AsnChatEventMessage asnChatMessage;
	private AsnSystemTime asnCreateTime;
	/**
	 * Defaults to false and has no setter in this class.
	 */
	private Boolean bUpdate = false;
	/**
	 * Starts at 0, while iError and iGlobTransactionID start null.
	 */
	private Integer iConvSequenceID = 0;
	private Integer iError;
	private Integer iGlobTransactionID;
	private AsnOptionalParameters optionalParams;
	private String u8sConversationID;
	/**
	 * Starts as an empty string, whereas u8sConversationID and u8sSenderURI start null.
	 */
	private String u8sEventCrossRefID = "";
	private String u8sSenderURI;

	public AsnChatEventConversation getAsnChatConversation() { return asnChatConversation; }
	public AsnChatEventMessage getAsnChatMessage() { return asnChatMessage; }
	public void setAsnChatMessage(AsnChatEventMessage asnChatMessage) { this.asnChatMessage = asnChatMessage; }
	public AsnSystemTime getAsnCreateTime() { return asnCreateTime; }
	public void setAsnCreateTime(AsnSystemTime asnCreateTime) { this.asnCreateTime = asnCreateTime; }
	public Boolean getBUpdate() { return bUpdate; }
	public Integer getIConvSequenceID() { return iConvSequenceID; }
	public void setIConvSequenceID(Integer iConvSequenceID) { this.iConvSequenceID = iConvSequenceID; }
	public Integer getIError() { return iError; }
	public void setIError(Integer iError) { this.iError = iError; }
	public Integer getIGlobTransactionID() { return iGlobTransactionID; }
	public void setIGlobTransactionID(Integer iGlobTransactionID) { this.iGlobTransactionID = iGlobTransactionID; }
	public AsnOptionalParameters getOptionalParams() { return optionalParams; }
	public void setOptionalParams(AsnOptionalParameters optionalParams) { this.optionalParams = optionalParams; }
	public String getU8sConversationID() { return u8sConversationID; }
	public void setU8sConversationID(String u8sConversationID) { this.u8sConversationID = u8sConversationID; }
	public String getU8sEventCrossRefID() { return u8sEventCrossRefID; }
	public void setU8sEventCrossRefID(String u8sEventCrossRefID) { this.u8sEventCrossRefID = u8sEventCrossRefID; }
	public String getU8sSenderURI() { return u8sSenderURI; }
	public void setU8sSenderURI(String u8sSenderURI) { this.u8sSenderURI = u8sSenderURI; }
}
