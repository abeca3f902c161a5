/*
 * Write-only request for one chunk of a transfer, naming the transfer id, data offset and chunk
 * size, all null until set.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnReceiveBinaryChunkArgument implements Serializable
{
	private Integer iChunkSize;
	private Integer iDataOffset;
	private String u8sTransferID;

	public void setIChunkSize(Integer iChunkSize) { this.iChunkSize = iChunkSize; }
	public void setIDataOffset(Integer iDataOffset) { this.iDataOffset = iDataOffset; }
	public void setU8sTransferID(String u8sTransferID) { this.u8sTransferID = u8sTransferID; }
}
