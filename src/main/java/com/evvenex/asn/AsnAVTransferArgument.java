/*
 * Argument of asnAVTransferStart: endpointIDFrom, u8sCallID, and URIs transferred from and to. All
 * are write-only and null until set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAVTransferArgument implements Serializable
{
	private String endpointIDFrom;
	private String u8sCallID;
	private String u8sUriTransferFrom;
	private String u8sUriTransferTo;

	public void setEndpointIDFrom(String endpointIDFrom) { this.endpointIDFrom = endpointIDFrom; }
	public void setU8sCallID(String u8sCallID) { this.u8sCallID = u8sCallID; }
	public void setU8sUriTransferFrom(String u8sUriTransferFrom) { this.u8sUriTransferFrom = u8sUriTransferFrom; }
	public void setU8sUriTransferTo(String u8sUriTransferTo) { this.u8sUriTransferTo = u8sUriTransferTo; }
}
