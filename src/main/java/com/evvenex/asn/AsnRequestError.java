/*
 * Error type of the operations here, with a detail code that starts at 0 and a message that starts
 * null; both are settable.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnRequestError implements Serializable
{
	private Integer iErrorDetail = 0;
	private String u8sErrorString;

	public Integer getIErrorDetail() { return iErrorDetail; }
	public void setIErrorDetail(Integer iErrorDetail) { this.iErrorDetail = iErrorDetail; }
	public String getU8sErrorString() { return u8sErrorString; }
	public void setU8sErrorString(String u8sErrorString) { this.u8sErrorString = u8sErrorString; }
}
