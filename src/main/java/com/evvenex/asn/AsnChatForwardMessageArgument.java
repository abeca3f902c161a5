/*
 * Write-only request to forward one message, named by source conversation ID and sequence ID, to a
 * destination chosen through an AsnConversationIDChoice.
 */
package com.evvenex.asn;

import java.io.Serializable;

/** Open for AsnUtils.AsnChatForwardMessageArgument, which extends it. */
public class AsnChatForwardMessageArgument implements Serializable
{
	/**
	 * Unset fields stay null; no getters exist here.
	 */
	private AsnConversationIDChoice asnForwardDestinationIDChoice;
	/**
	 * Boxed, so it can be left null.
	 */
	private Integer iSourceSequenceID;
	private String u8sSourceConversationID;

	public void setAsnForwardDestinationIDChoice(AsnConversationIDChoice asnForwardDestinationIDChoice) { this.asnForwardDestinationIDChoice = asnForwardDestinationIDChoice; }
	public void setISourceSequenceID(Integer iSourceSequenceID) { this.iSourceSequenceID = iSourceSequenceID; }
	public void setU8sSourceConversationID(String u8sSourceConversationID) { this.u8sSourceConversationID = u8sSourceConversationID; }
}
