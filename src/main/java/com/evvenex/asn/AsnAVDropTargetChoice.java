/*
 * Names the call to drop by an AsnAVCallAndConnectionID, a plain u8sCallID, or both. Both start
 * null, and the class does not check which one is set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAVDropTargetChoice implements Serializable
{
	private AsnAVCallAndConnectionID connectionID;
	private String u8sCallID;

	public AsnAVCallAndConnectionID getConnectionID() { return connectionID; }
	public void setConnectionID(AsnAVCallAndConnectionID connectionID) { this.connectionID = connectionID; }
	public String getU8sCallID() { return u8sCallID; }
	public void setU8sCallID(String u8sCallID) { this.u8sCallID = u8sCallID; }
}
