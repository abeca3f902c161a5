/*
 * Batch of chat events with a last-segment flag; the list starts empty and has no setter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatEventArgument implements Serializable
{
	private AsnChatEventList asnChatEventList = new AsnChatEventList();
	private Boolean bLastSegment;

	public AsnChatEventList getAsnChatEventList() { return asnChatEventList; }
	public Boolean getBLastSegment() { return bLastSegment; }
}
