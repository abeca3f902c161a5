/*
 * Serializable argument of asnAVAlert, holding u8sCallID, u8sBody with u8sContentType, the
 * endpoint IDs from and to, and u8sUriTo. u8sBody has no setter here, and the endpoint and URI
 * fields have no getters.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAVAlertArgument implements Serializable
{
	private String u8sBody;
	private String u8sCallID;
	/**
	 * Starts as an empty string rather than null.
	 */
	private String u8sContentType = "";
	private String endpointIDFrom;
	private String endpointIDTo;
	private String u8sUriTo;

	public String getU8sBody() { return u8sBody; }
	public String getU8sCallID() { return u8sCallID; }
	public void setU8sCallID(String u8sCallID) { this.u8sCallID = u8sCallID; }
	public String getU8sContentType() { return u8sContentType; }
	public void setU8sContentType(String u8sContentType) { this.u8sContentType = u8sContentType; }
	public void setEndpointIDFrom(String endpointIDFrom) { this.endpointIDFrom = endpointIDFrom; }
	public void setEndpointIDTo(String endpointIDTo) { this.endpointIDTo = endpointIDTo; }
	public void setU8sUriTo(String u8sUriTo) { this.u8sUriTo = u8sUriTo; }
}
