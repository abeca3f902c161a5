/*
 * Describes one line with two phone number strings and an open status, all null until set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCtiLineInfo implements Serializable
{
	private String u8sPhoneNumber;
	/**
	 * This is an Integer rather than an int, so an unset status is null rather than 0.
	 */
	private Integer iLineOpenStatus;
	private String u8sLinePhoneNumber;

	public String getU8sPhoneNumber() { return u8sPhoneNumber; }
	public void setU8sPhoneNumber(String u8sPhoneNumber) { this.u8sPhoneNumber = u8sPhoneNumber; }
	public Integer getILineOpenStatus() { return iLineOpenStatus; }
	public void setILineOpenStatus(Integer iLineOpenStatus) { this.iLineOpenStatus = iLineOpenStatus; }
	public String getU8sLinePhoneNumber() { return u8sLinePhoneNumber; }
	public void setU8sLinePhoneNumber(String u8sLinePhoneNumber) { this.u8sLinePhoneNumber = u8sLinePhoneNumber; }
}
