/*
 * Wraps one custom note for the set request; it has no getter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCustomNoteSetArgument implements Serializable
{
	private AsnCustomNote customnote;

	public void setCustomnote(AsnCustomNote customnote) { this.customnote = customnote; }
}
