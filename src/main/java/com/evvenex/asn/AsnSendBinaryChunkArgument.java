/*
 * Write-only chunk upload with a transfer id, data offset and chunk data string, all null until
 * set; unlike the receive argument, it has no size field.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnSendBinaryChunkArgument implements Serializable
{
	private Integer iDataOffset;
	private String osChunkData;
	private String u8sTransferID;

	public void setIDataOffset(Integer iDataOffset) { this.iDataOffset = iDataOffset; }
	public void setOsChunkData(String osChunkData) { this.osChunkData = osChunkData; }
	public void setU8sTransferID(String u8sTransferID) { this.u8sTransferID = u8sTransferID; }
}
