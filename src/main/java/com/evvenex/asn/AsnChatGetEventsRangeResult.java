/*
 * Result code that starts at 0 and has only a getter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatGetEventsRangeResult implements Serializable
{
	private Integer iResult = 0;

	public Integer getIResult() { return iResult; }
}
