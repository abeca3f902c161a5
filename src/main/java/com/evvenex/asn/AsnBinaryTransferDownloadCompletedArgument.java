/*
 * Write-only argument holding a transfer ID and whether its download completed; both fields are
 * boxed, so either may stay null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnBinaryTransferDownloadCompletedArgument implements Serializable
{
	private Boolean bDownloadCompleted;
	private String u8sTransferID;

	public void setBDownloadCompleted(Boolean bDownloadCompleted) { this.bDownloadCompleted = bDownloadCompleted; }
	public void setU8sTransferID(String u8sTransferID) { this.u8sTransferID = u8sTransferID; }
}
