/*
 * Read-only line forward with a mode, an internal id, a destination and a line number. The line
 * number starts empty and the other three start null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnPresenceForward implements Serializable
{
	private Integer iForwardMode;
	private Integer iInternalID;
	private String u8sDestination;
	private String u8sLineNumber = "";

	public Integer getIForwardMode() { return iForwardMode; }
	public Integer getIInternalID() { return iInternalID; }
	public String getU8sDestination() { return u8sDestination; }
	public String getU8sLineNumber() { return u8sLineNumber; }
}
