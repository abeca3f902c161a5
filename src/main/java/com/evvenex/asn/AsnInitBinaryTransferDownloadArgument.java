/*
 * Request data naming the transfer ID to download; the field is write-only.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnInitBinaryTransferDownloadArgument implements Serializable
{
	private String u8sTransferID;

	public void setU8sTransferID(String u8sTransferID) { this.u8sTransferID = u8sTransferID; }
}
