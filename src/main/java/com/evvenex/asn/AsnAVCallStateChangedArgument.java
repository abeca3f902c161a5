/*
 * Argument of the asnAVCallStateChanged event. It holds callState as a boxed Integer and
 * u8sCallID, both readable, plus endpoint IDs and URIs from and to, which are write-only here.
 * Every field stays null until set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAVCallStateChangedArgument implements Serializable
{
	private Integer callState;
	private String u8sCallID;
	private String endpointIDFrom;
	private String endpointIDTo;
	private String u8sUriFrom;
	private String u8sUriTo;

	public Integer getCallState() { return callState; }
	public void setCallState(Integer callState) { this.callState = callState; }
	public String getU8sCallID() { return u8sCallID; }
	public void setU8sCallID(String u8sCallID) { this.u8sCallID = u8sCallID; }
	public void setEndpointIDFrom(String endpointIDFrom) { this.endpointIDFrom = endpointIDFrom; }
	public void setEndpointIDTo(String endpointIDTo) { this.endpointIDTo = endpointIDTo; }
	public void setU8sUriFrom(String u8sUriFrom) { this.u8sUriFrom = u8sUriFrom; }
	public void setU8sUriTo(String u8sUriTo) { this.u8sUriTo = u8sUriTo; }
}
