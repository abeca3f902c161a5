/*
 * Subscription request holding the last known global transaction ID, optional parameters, a flag
 * for receiving chat events and two limits, one on total events and one on chat events per event.
 * Only the transaction ID and the optional parameters can be read back.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatSubscribeEventsArgument implements Serializable
{
	private Integer iLastKnownGlobTransactionID;
	private AsnOptionalParameters optionalParams;
	private Boolean bReceiveChatEvents;
	/**
	 * Both limits are boxed and stay null until set; no range is enforced here.
	 */
	private Integer iMaxEvents;
	private Integer iMaxChatEventsPerEvent;

	public Integer getILastKnownGlobTransactionID() { return iLastKnownGlobTransactionID; }
	public void setILastKnownGlobTransactionID(Integer iLastKnownGlobTransactionID) { this.iLastKnownGlobTransactionID = iLastKnownGlobTransactionID; }
	public AsnOptionalParameters getOptionalParams() { return optionalParams; }
	public void setOptionalParams(AsnOptionalParameters optionalParams) { this.optionalParams = optionalParams; }
	public void setBReceiveChatEvents(Boolean bReceiveChatEvents) { this.bReceiveChatEvents = bReceiveChatEvents; }
	public void setIMaxEvents(Integer iMaxEvents) { this.iMaxEvents = iMaxEvents; }
	public void setIMaxChatEventsPerEvent(Integer iMaxChatEventsPerEvent) { this.iMaxChatEventsPerEvent = iMaxChatEventsPerEvent; }
}
