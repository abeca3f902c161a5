/*
 * Read-only STUN and TURN settings: a URI list that starts empty, plus a username and password
 * that start as null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnConfigSTUNandTURN implements Serializable
{
	private UTF8StringList listURIs = new UTF8StringList();
	private String u8sPassword;
	private String u8sUsername;

	public UTF8StringList getListURIs() { return listURIs; }
	public String getU8sPassword() { return u8sPassword; }
	public String getU8sUsername() { return u8sUsername; }
}
