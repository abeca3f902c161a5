/*
 * Holds a conversation ID and a partner URI; only the ID can be read back, because the URI has
 * just a setter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnConversationIDChoice implements Serializable
{
	private String u8sConversationID;
	private String u8sPartnerURI;

	public String getU8sConversationID() { return u8sConversationID; }
	public void setU8sConversationID(String u8sConversationID) { this.u8sConversationID = u8sConversationID; }
	public void setU8sPartnerURI(String u8sPartnerURI) { this.u8sPartnerURI = u8sPartnerURI; }
}
