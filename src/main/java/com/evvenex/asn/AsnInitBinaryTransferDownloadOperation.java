/*
 * Declares the asnInitBinaryTransferDownload operation, pairing a fresh argument with the
 * init-download result class for its reply.
 */
package com.evvenex.asn;

public class AsnInitBinaryTransferDownloadOperation extends AbstractAsnOperation<AsnInitBinaryTransferDownloadArgument, AsnInitBinaryTransferDownloadResult, AsnRequestError>
{
	public AsnInitBinaryTransferDownloadOperation()
	{
		super("asnInitBinaryTransferDownload", new AsnInitBinaryTransferDownloadArgument(), AsnInitBinaryTransferDownloadResult.class);
	}
}
