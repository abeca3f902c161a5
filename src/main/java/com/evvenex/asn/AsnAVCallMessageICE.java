/*
 * Holds candidate, sdpMLineIndex and sdpMid exactly as set; all are null until then. The index is
 * a boxed Integer, so it can be absent.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAVCallMessageICE implements Serializable
{
	private String candidate;
	private Integer sdpMLineIndex;
	private String sdpMid;

	public String getCandidate() { return candidate; }
	public void setCandidate(String candidate) { this.candidate = candidate; }
	public Integer getSdpMLineIndex() { return sdpMLineIndex; }
	public void setSdpMLineIndex(Integer sdpMLineIndex) { this.sdpMLineIndex = sdpMLineIndex; }
	public String getSdpMid() { return sdpMid; }
	public void setSdpMid(String sdpMid) { this.sdpMid = sdpMid; }
}
