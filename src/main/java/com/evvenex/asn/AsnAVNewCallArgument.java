/*
 * Argument of the asnAVNewCall event. It has getters only, so it is read-only from Java.
 * callAndConnectionID starts non-null, and every other field is null when absent, including the
 * optional newCallParams.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAVNewCallArgument implements Serializable
{
	private AsnAVCallAndConnectionID callAndConnectionID = new AsnAVCallAndConnectionID();
	private Integer callType;
	private String endpointIDFrom;
	private AsnAVNewCallParams newCallParams;
	private String u8sBody;
	private String u8sCTIConnectionID;
	private String u8sCaps;
	private String u8sUriFrom;
	private String u8sUriTo;

	public AsnAVCallAndConnectionID getCallAndConnectionID() { return callAndConnectionID; }
	public Integer getCallType() { return callType; }
	public String getEndpointIDFrom() { return endpointIDFrom; }
	public AsnAVNewCallParams getNewCallParams() { return newCallParams; }
	public String getU8sBody() { return u8sBody; }
	public String getU8sCTIConnectionID() { return u8sCTIConnectionID; }
	public String getU8sCaps() { return u8sCaps; }
	public String getU8sUriFrom() { return u8sUriFrom; }
	public String getU8sUriTo() { return u8sUriTo; }
}
