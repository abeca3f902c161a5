/*
 * Returns a transfer ID and a set-reason choice; the choice starts as a new object and the ID
 * starts as null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnInitBinaryTransferUploadResult implements Serializable
{
	private AsnBinaryTransferSetReasonChoice setReason = new AsnBinaryTransferSetReasonChoice();
	private String u8sTransferID;

	public AsnBinaryTransferSetReasonChoice getSetReason() { return setReason; }
	public String getU8sTransferID() { return u8sTransferID; }
}
