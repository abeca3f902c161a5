/*
 * Request data giving a connection ID and the digits to dial on it; both fields are write-only.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCtiDialDigitsArgument implements Serializable
{
	private String u8sConnectionID;
	private String u8sDigits;

	public void setU8sConnectionID(String u8sConnectionID) { this.u8sConnectionID = u8sConnectionID; }
	public void setU8sDigits(String u8sDigits) { this.u8sDigits = u8sDigits; }
}
