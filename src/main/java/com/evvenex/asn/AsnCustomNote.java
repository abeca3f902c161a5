/*
 * Pairs a note text with a contact ID; the note can be read back, but the contact ID is
 * write-only.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCustomNote implements Serializable
{
	private String u8sNote;
	private String u8sContactID;

	public String getU8sNote() { return u8sNote; }
	public void setU8sNote(String u8sNote) { this.u8sNote = u8sNote; }
	public void setU8sContactID(String u8sContactID) { this.u8sContactID = u8sContactID; }
}
