/*
 * Read-only phone-line status. The do-not-disturb and state values start at 0 and the two
 * line-number strings start null, with no setters to change them.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnPresenceLine implements Serializable
{
	private Integer iDoNotDisturb = 0;
	private Integer iState = 0;
	private String u8sLineNumber;
	private String u8sLinePhoneNumber;

	public Integer getIDoNotDisturb() { return iDoNotDisturb; }
	public Integer getIState() { return iState; }
	public String getU8sLineNumber() { return u8sLineNumber; }
	public String getU8sLinePhoneNumber() { return u8sLinePhoneNumber; }
}
