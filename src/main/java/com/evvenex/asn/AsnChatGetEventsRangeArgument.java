/*
 * Write-only range request around a sequence ID in one conversation, with counts of events below
 * it and at or above it.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatGetEventsRangeArgument implements Serializable
{
	/**
	 * The conversation is chosen through an AsnConversationIDChoice rather than a plain string.
	 */
	private AsnConversationIDChoice asnConversationIDChoice;
	private Integer iNumGreaterThanOrEqualSeqID;
	private Integer iNumLessThanSeqID;
	private Integer iSequenceID;

	public void setAsnConversationIDChoice(AsnConversationIDChoice asnConversationIDChoice) { this.asnConversationIDChoice = asnConversationIDChoice; }
	public void setINumGreaterThanOrEqualSeqID(Integer iNumGreaterThanOrEqualSeqID) { this.iNumGreaterThanOrEqualSeqID = iNumGreaterThanOrEqualSeqID; }
	public void setINumLessThanSeqID(Integer iNumLessThanSeqID) { this.iNumLessThanSeqID = iNumLessThanSeqID; }
	public void setISequenceID(Integer iSequenceID) { this.iSequenceID = iSequenceID; }
}
