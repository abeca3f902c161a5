/*
 * Request data naming the connection to clear; the ID is write-only.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCtiClearConnectionArgument implements Serializable
{
	private String u8sConnectionID;

	public void setU8sConnectionID(String u8sConnectionID) { this.u8sConnectionID = u8sConnectionID; }
}
