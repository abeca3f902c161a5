/*
 * Argument of asnAbsentStateReset: only a contact ID, write-only.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAbsentStateResetArgument implements Serializable
{
	private String u8sContactId;

	public void setU8sContactId(String u8sContactId) { this.u8sContactId = u8sContactId; }
}
