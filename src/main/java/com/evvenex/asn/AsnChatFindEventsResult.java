/*
 * Search result: a list of matched events, starting empty with no setter, and a total result
 * count.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatFindEventsResult implements Serializable
{
	private AsnChatEventList asnChatEventList = new AsnChatEventList();
	private Integer iNumTotalResults;

	public AsnChatEventList getAsnChatEventList() { return asnChatEventList; }
	public Integer getINumTotalResults() { return iNumTotalResults; }
}
