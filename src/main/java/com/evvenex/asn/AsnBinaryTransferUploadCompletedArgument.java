/*
 * Write-only argument holding a transfer ID and whether its upload completed; unset boxed fields
 * remain null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnBinaryTransferUploadCompletedArgument implements Serializable
{
	private Boolean bUploadCompleted;
	private String u8sTransferID;

	public void setBUploadCompleted(Boolean bUploadCompleted) { this.bUploadCompleted = bUploadCompleted; }
	public void setU8sTransferID(String u8sTransferID) { this.u8sTransferID = u8sTransferID; }
}
