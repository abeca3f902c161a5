/*
 * Read-only logon error with a detail code and an error string, both possibly null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnLogonError implements Serializable
{
	private Integer iErrorDetail;
	private String u8sErrorString;

	public Integer getIErrorDetail() { return iErrorDetail; }
	public String getU8sErrorString() { return u8sErrorString; }
}
