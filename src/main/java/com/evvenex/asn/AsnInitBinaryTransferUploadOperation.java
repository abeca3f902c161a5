/*
 * Declares the asnInitBinaryTransferUpload operation, pairing a fresh argument with the
 * init-upload result class.
 */
package com.evvenex.asn;

public class AsnInitBinaryTransferUploadOperation extends AbstractAsnOperation<AsnInitBinaryTransferUploadArgument, AsnInitBinaryTransferUploadResult, AsnRequestError>
{
	public AsnInitBinaryTransferUploadOperation()
	{
		super("asnInitBinaryTransferUpload", new AsnInitBinaryTransferUploadArgument(), AsnInitBinaryTransferUploadResult.class);
	}
}
