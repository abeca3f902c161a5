/*
 * Write-only contact search request with flags, a maximum entry count, optional parameters and
 * last-name and phone-number criteria.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnNetDatabaseFindOptions implements Serializable
{
	/**
	 * Boxed, so it stays null rather than zero until its setter runs.
	 */
	private Integer iFlags;
	private Integer iMaxNumEntries;
	private AsnOptionalParameters optionalParams;
	private String u8sLastName;
	private String u8sPhoneNo;

	public void setIFlags(Integer iFlags) { this.iFlags = iFlags; }
	public void setIMaxNumEntries(Integer iMaxNumEntries) { this.iMaxNumEntries = iMaxNumEntries; }
	public void setOptionalParams(AsnOptionalParameters optionalParams) { this.optionalParams = optionalParams; }
	public void setU8sLastName(String u8sLastName) { this.u8sLastName = u8sLastName; }
	public void setU8sPhoneNo(String u8sPhoneNo) { this.u8sPhoneNo = u8sPhoneNo; }
}
