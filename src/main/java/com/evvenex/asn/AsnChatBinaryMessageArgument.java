/*
 * Write-only argument for sending a binary chat message: a transfer ID for the content, a
 * conversation ID, recipient URIs, a reply sequence ID and a cross-reference ID.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatBinaryMessageArgument implements Serializable
{
	/**
	 * Boxed, so it can be left null when unset.
	 */
	private Integer iReplyToSequenceID;
	private String u8sConversationID;
	private String u8sEventCrossRefID;
	private UTF8StringList u8sRecipientURIs;
	private String u8sTransferID;

	public void setIReplyToSequenceID(Integer iReplyToSequenceID) { this.iReplyToSequenceID = iReplyToSequenceID; }
	public void setU8sConversationID(String u8sConversationID) { this.u8sConversationID = u8sConversationID; }
	public void setU8sEventCrossRefID(String u8sEventCrossRefID) { this.u8sEventCrossRefID = u8sEventCrossRefID; }
	public void setU8sRecipientURIs(UTF8StringList u8sRecipientURIs) { this.u8sRecipientURIs = u8sRecipientURIs; }
	public void setU8sTransferID(String u8sTransferID) { this.u8sTransferID = u8sTransferID; }
}
