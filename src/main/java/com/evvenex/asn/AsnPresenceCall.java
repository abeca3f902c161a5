/*
 * Read-only record of one call in a presence snapshot: state, features, internal and outbound
 * markers, optional parameters, remote contact, connection id and line numbers. No setters exist.
 * iCallState, iInternal and iOutbound start at 0 and u8sLineNumber starts empty, so these read as
 * zero or empty rather than null when never filled. The rest start null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnPresenceCall implements Serializable
{
	private Integer iCallState = 0;
	private Integer iFeatures;
	private Integer iInternal = 0;
	private Integer iOutbound = 0;
	private AsnOptionalParameters optionalParams;
	private AsnNetDatabaseContact remoteContact;
	private String u8sConnectionID;
	private String u8sCurrentNumberSC;
	private String u8sLineNumber = "";
	private String u8sLinePhoneNumber;

	public Integer getICallState() { return iCallState; }
	public Integer getIFeatures() { return iFeatures; }
	public Integer getIInternal() { return iInternal; }
	public Integer getIOutbound() { return iOutbound; }
	public AsnOptionalParameters getOptionalParams() { return optionalParams; }
	public AsnNetDatabaseContact getRemoteContact() { return remoteContact; }
	public String getU8sConnectionID() { return u8sConnectionID; }
	public String getU8sCurrentNumberSC() { return u8sCurrentNumberSC; }
	public String getU8sLineNumber() { return u8sLineNumber; }
	public String getU8sLinePhoneNumber() { return u8sLinePhoneNumber; }
}
