/*
 * Request data naming a connection and the new destination to redirect it to; both fields are
 * write-only.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCtiRedirectCallArgument implements Serializable
{
	private String u8sConnectionID;
	private String u8sNewDestination;

	public void setU8sConnectionID(String u8sConnectionID) { this.u8sConnectionID = u8sConnectionID; }
	public void setU8sNewDestination(String u8sNewDestination) { this.u8sNewDestination = u8sNewDestination; }
}
