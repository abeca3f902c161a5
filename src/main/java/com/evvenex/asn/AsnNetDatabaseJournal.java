/*
 * Serializable call-journal entry holding origin, read flag, start time, connection and phone
 * strings, contact identity and name, and total duration. u8sConnectionID and u8sPhoneNumber start
 * as empty strings, and every other field starts null. iOrigin and the three contact-entry
 * identifiers have getters only. iDurationTotal has a setter but no getter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnNetDatabaseJournal implements Serializable
{
	private Integer iOrigin;
	/**
	 * Boxed Integer rather than boolean; null until set, so unboxing it without a check throws
	 * NullPointerException.
	 */
	private Integer iReadFlag;
	private AsnOptionalParameters optionalParams;
	private AsnSystemTime stStartTime;
	/**
	 * Starts empty rather than null, but the setter accepts null, so the empty default holds only
	 * until a null is passed in.
	 */
	private String u8sConnectionID = "";
	private String u8sContactEntryDBID;
	private String u8sContactEntryID;
	private String u8sContactEntryStoreID;
	private String u8sPhoneNumber = "";
	/**
	 * Write-only within this class, because no getter reads it back.
	 */
	private Integer iDurationTotal;
	private String u8sContactName;

	public Integer getIOrigin() { return iOrigin; }
	public Integer getIReadFlag() { return iReadFlag; }
	public void setIReadFlag(Integer iReadFlag) { this.iReadFlag = iReadFlag; }
	public AsnOptionalParameters getOptionalParams() { return optionalParams; }
	public void setOptionalParams(AsnOptionalParameters optionalParams) { this.optionalParams = optionalParams; }
	public AsnSystemTime getStStartTime() { return stStartTime; }
	public void setStStartTime(AsnSystemTime stStartTime) { this.stStartTime = stStartTime; }
	public String getU8sConnectionID() { return u8sConnectionID; }
	public void setU8sConnectionID(String u8sConnectionID) { this.u8sConnectionID = u8sConnectionID; }
	public String getU8sContactEntryDBID() { return u8sContactEntryDBID; }
	public String getU8sContactEntryID() { return u8sContactEntryID; }
	public String getU8sContactEntryStoreID() { return u8sContactEntryStoreID; }
	public String getU8sPhoneNumber() { return u8sPhoneNumber; }
	public void setU8sPhoneNumber(String u8sPhoneNumber) { this.u8sPhoneNumber = u8sPhoneNumber; }
	public void setIDurationTotal(Integer iDurationTotal) { this.iDurationTotal = iDurationTotal; }
	public String getU8sContactName() { return u8sContactName; }
	public void setU8sContactName(String u8sContactName) { this.u8sContactName = u8sContactName; }
}
