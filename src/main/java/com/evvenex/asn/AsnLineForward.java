/*
 * Describes one line forward with a mode, an internal ID and a destination; all three fields are
 * write-only and start as null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnLineForward implements Serializable
{
	private Integer iForwardMode;
	private Integer iInternalID;
	private String u8sDestination;

	public void setIForwardMode(Integer iForwardMode) { this.iForwardMode = iForwardMode; }
	public void setIInternalID(Integer iInternalID) { this.iInternalID = iInternalID; }
	public void setU8sDestination(String u8sDestination) { this.u8sDestination = u8sDestination; }
}
