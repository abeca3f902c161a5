/*
 * Request data for a journal event subscription: a receive flag, iLastKnownGlobTransactionID and
 * iMaxEntries, all write-only wrappers that stay null until set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnJournalSubscribeEventsArgument implements Serializable
{
	private Boolean bReceiveJournalEvents;
	private Integer iLastKnownGlobTransactionID;
	private Integer iMaxEntries;

	public void setBReceiveJournalEvents(Boolean bReceiveJournalEvents) { this.bReceiveJournalEvents = bReceiveJournalEvents; }
	public void setILastKnownGlobTransactionID(Integer iLastKnownGlobTransactionID) { this.iLastKnownGlobTransactionID = iLastKnownGlobTransactionID; }
	public void setIMaxEntries(Integer iMaxEntries) { this.iMaxEntries = iMaxEntries; }
}
