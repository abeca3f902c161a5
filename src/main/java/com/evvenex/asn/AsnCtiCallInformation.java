/*
 * Describes one call on a line: direction, state, status, connection, line and remote numbers,
 * remote contact, connect time and features.
 */
package com.evvenex.asn;

import java.io.Serializable;
import java.util.List;

public class AsnCtiCallInformation implements Serializable
{
	/**
	 * Defaults to false while bInternal defaults to null, so an unset direction reads as false
	 * rather than null.
	 */
	private Boolean bOutbound = false;
	private Integer iCallState;
	/**
	 * There is no initializer or setter, so getLineList can return null.
	 */
	private List<AsnPhoneLine> lineList;
	private AsnNetDatabaseContact pRemoteContact;
	private AsnCtiCallStatus status;
	private String u8sConnectionID;
	private String u8sLinePhoneNumber;
	/**
	 * Starts as an empty string, so on a fresh object this getter never returns null; the other
	 * strings start as null.
	 */
	private String u8sRemoteNumberSC = "";
	/**
	 * Starts as a new AsnUTCTime and has only a getter, so it cannot be replaced through this
	 * class.
	 */
	private AsnUTCTime utcCallConnected = new AsnUTCTime();
	/**
	 * This field and optionalParams have setters but no getters, so neither can be read back
	 * through this class.
	 */
	private Boolean bInternal;
	private Integer iFeatures;
	private AsnOptionalParameters optionalParams;

	public Boolean getBOutbound() { return bOutbound; }
	public void setBOutbound(Boolean bOutbound) { this.bOutbound = bOutbound; }
	public Integer getICallState() { return iCallState; }
	public void setICallState(Integer iCallState) { this.iCallState = iCallState; }
	public List<AsnPhoneLine> getLineList() { return lineList; }
	public AsnNetDatabaseContact getPRemoteContact() { return pRemoteContact; }
	public void setPRemoteContact(AsnNetDatabaseContact pRemoteContact) { this.pRemoteContact = pRemoteContact; }
	public AsnCtiCallStatus getStatus() { return status; }
	public String getU8sConnectionID() { return u8sConnectionID; }
	public void setU8sConnectionID(String u8sConnectionID) { this.u8sConnectionID = u8sConnectionID; }
	public String getU8sLinePhoneNumber() { return u8sLinePhoneNumber; }
	public void setU8sLinePhoneNumber(String u8sLinePhoneNumber) { this.u8sLinePhoneNumber = u8sLinePhoneNumber; }
	public String getU8sRemoteNumberSC() { return u8sRemoteNumberSC; }
	public void setU8sRemoteNumberSC(String u8sRemoteNumberSC) { this.u8sRemoteNumberSC = u8sRemoteNumberSC; }
	public AsnUTCTime getUtcCallConnected() { return utcCallConnected; }
	public void setBInternal(Boolean bInternal) { this.bInternal = bInternal; }
	public Integer getIFeatures() { return iFeatures; }
	public void setIFeatures(Integer iFeatures) { this.iFeatures = iFeatures; }
	public void setOptionalParams(AsnOptionalParameters optionalParams) { this.optionalParams = optionalParams; }
}
