/*
 * Pairs u8sCallID, empty by default rather than null, with u8sEndpointID. It is used by make-call
 * results, new-call arguments and drop targets.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAVCallAndConnectionID implements Serializable
{
	private String u8sCallID = "";
	private String u8sEndpointID;

	public String getU8sCallID() { return u8sCallID; }
	public void setU8sCallID(String u8sCallID) { this.u8sCallID = u8sCallID; }
	public String getU8sEndpointID() { return u8sEndpointID; }
	public void setU8sEndpointID(String u8sEndpointID) { this.u8sEndpointID = u8sEndpointID; }
}
