/*
 * Request data for placing a call from a line number to a destination; both fields are write-only
 * here.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCtiMakeCallArgument implements Serializable
{
	private String u8sLinePhoneNumber;
	private String u8sDestination;

	public void setU8sLinePhoneNumber(String u8sLinePhoneNumber) { this.u8sLinePhoneNumber = u8sLinePhoneNumber; }
	public void setU8sDestination(String u8sDestination) { this.u8sDestination = u8sDestination; }
}
