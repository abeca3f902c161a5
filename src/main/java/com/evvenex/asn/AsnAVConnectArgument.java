/*
 * Argument of asnAVConnect. connectedEndPointID, u8sBody, u8sCallID and u8sCaps can be read and
 * written; callType, endpointIDTo, u8sContentType and u8sUriTo are write-only here. No field has a
 * default, so each stays null until set, and callType is boxed so it too can be absent.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAVConnectArgument implements Serializable
{
	private String connectedEndPointID;
	private String u8sBody;
	private String u8sCallID;
	private String u8sCaps;
	private Integer callType;
	private String endpointIDTo;
	private String u8sContentType;
	private String u8sUriTo;

	public String getConnectedEndPointID() { return connectedEndPointID; }
	public void setConnectedEndPointID(String connectedEndPointID) { this.connectedEndPointID = connectedEndPointID; }
	public String getU8sBody() { return u8sBody; }
	public void setU8sBody(String u8sBody) { this.u8sBody = u8sBody; }
	public String getU8sCallID() { return u8sCallID; }
	public void setU8sCallID(String u8sCallID) { this.u8sCallID = u8sCallID; }
	public String getU8sCaps() { return u8sCaps; }
	public void setU8sCaps(String u8sCaps) { this.u8sCaps = u8sCaps; }
	public void setCallType(Integer callType) { this.callType = callType; }
	public void setEndpointIDTo(String endpointIDTo) { this.endpointIDTo = endpointIDTo; }
	public void setU8sContentType(String u8sContentType) { this.u8sContentType = u8sContentType; }
	public void setU8sUriTo(String u8sUriTo) { this.u8sUriTo = u8sUriTo; }
}
