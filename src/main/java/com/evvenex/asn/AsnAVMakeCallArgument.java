/*
 * Argument of asnAVMakeCall: call type, u8sBody, u8sCaps, content type, and URIs from and to.
 * Every field is write-only here and null until set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAVMakeCallArgument implements Serializable
{
	private Integer callType;
	private String u8sBody;
	private String u8sCaps;
	private String u8sContentType;
	private String u8sUriFrom;
	private String u8sUriTo;

	public void setCallType(Integer callType) { this.callType = callType; }
	public void setU8sBody(String u8sBody) { this.u8sBody = u8sBody; }
	public void setU8sCaps(String u8sCaps) { this.u8sCaps = u8sCaps; }
	public void setU8sContentType(String u8sContentType) { this.u8sContentType = u8sContentType; }
	public void setU8sUriFrom(String u8sUriFrom) { this.u8sUriFrom = u8sUriFrom; }
	public void setU8sUriTo(String u8sUriTo) { this.u8sUriTo = u8sUriTo; }
}
