/*
 * Request data carrying the metadata of a binary transfer to upload; the field is write-only.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnInitBinaryTransferUploadArgument implements Serializable
{
	private AsnBinaryTransferMetaData asnMetaData;

	public void setAsnMetaData(AsnBinaryTransferMetaData asnMetaData) { this.asnMetaData = asnMetaData; }
}
