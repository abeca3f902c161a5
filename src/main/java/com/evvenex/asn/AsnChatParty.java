/*
 * One chat participant: a contact URI that starts empty and has a setter, and a display name with
 * a getter only.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatParty implements Serializable
{
	private String u8sContactURI = "";
	private String u8sDisplayName;

	public String getU8sContactURI() { return u8sContactURI; }
	public void setU8sContactURI(String u8sContactURI) { this.u8sContactURI = u8sContactURI; }
	public String getU8sDisplayName() { return u8sDisplayName; }
}
