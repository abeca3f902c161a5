/*
 * Message part of a chat event: delivery time, read and deleted flags, text, forward origin, a
 * journal entry and binary file metadata. asnReplyToEvent points at a whole AsnChatEvent whose own
 * message may point further, so replies form a linked chain of events.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatEventMessage implements Serializable
{
	private AsnSystemTime asnDeliverTime;
	private AsnChatEvent asnReplyToEvent;
	/**
	 * Boxed Booleans, so unset flags read null rather than false.
	 */
	private Boolean bDeleted;
	private Boolean bRead;
	/**
	 * Delivery time, journal entry and forward origin have getters only; the rest also have
	 * setters.
	 */
	private AsnNetDatabaseJournal journalEntry;
	private String u8sForwardOrigin;
	private String u8sMessage;
	private AsnBinaryTransferMetaData asnBinaryDescription;

	public AsnSystemTime getAsnDeliverTime() { return asnDeliverTime; }
	public AsnChatEvent getAsnReplyToEvent() { return asnReplyToEvent; }
	public void setAsnReplyToEvent(AsnChatEvent asnReplyToEvent) { this.asnReplyToEvent = asnReplyToEvent; }
	public Boolean getBDeleted() { return bDeleted; }
	public void setBDeleted(Boolean bDeleted) { this.bDeleted = bDeleted; }
	public Boolean getBRead() { return bRead; }
	public void setBRead(Boolean bRead) { this.bRead = bRead; }
	public AsnNetDatabaseJournal getJournalEntry() { return journalEntry; }
	public String getU8sForwardOrigin() { return u8sForwardOrigin; }
	public String getU8sMessage() { return u8sMessage; }
	public void setU8sMessage(String u8sMessage) { this.u8sMessage = u8sMessage; }
	public AsnBinaryTransferMetaData getAsnBinaryDescription() { return asnBinaryDescription; }
	public void setAsnBinaryDescription(AsnBinaryTransferMetaData asnBinaryDescription) { this.asnBinaryDescription = asnBinaryDescription; }
}
