/*
 * Write-only value set by asnAbsentStateSetUser via its argument. It holds a boxed iAbsentState,
 * optional parameters, an AsnSystemTime end, a contact ID and a user name, each null until set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAbsentState implements Serializable
{
	private Integer iAbsentState;
	private AsnOptionalParameters optionalParams;
	private AsnSystemTime stTimeTo;
	private String u8sContactId;
	private String u8sUsername;

	public void setIAbsentState(Integer iAbsentState) { this.iAbsentState = iAbsentState; }
	public void setOptionalParams(AsnOptionalParameters optionalParams) { this.optionalParams = optionalParams; }
	public void setStTimeTo(AsnSystemTime stTimeTo) { this.stTimeTo = stTimeTo; }
	public void setU8sContactId(String u8sContactId) { this.u8sContactId = u8sContactId; }
	public void setU8sUsername(String u8sUsername) { this.u8sUsername = u8sUsername; }
}
