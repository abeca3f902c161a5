/*
 * Declares the asnCustomNoteSet operation, pairing a fresh argument with the custom-note-set
 * result class.
 */
package com.evvenex.asn;

public class AsnCustomNoteSetOperation extends AbstractAsnOperation<AsnCustomNoteSetArgument, AsnCustomNoteSetResult, AsnRequestError>
{
	public AsnCustomNoteSetOperation()
	{
		super("asnCustomNoteSet", new AsnCustomNoteSetArgument(), AsnCustomNoteSetResult.class);
	}
}
