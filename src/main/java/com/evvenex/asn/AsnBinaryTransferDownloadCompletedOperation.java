/*
 * Operation named asnBinaryTransferDownloadCompleted; each construction passes a new argument
 * object and the result class to the superclass.
 */
package com.evvenex.asn;

public class AsnBinaryTransferDownloadCompletedOperation extends AbstractAsnOperation<AsnBinaryTransferDownloadCompletedArgument, AsnBinaryTransferDownloadCompletedResult, AsnRequestError>
{
	public AsnBinaryTransferDownloadCompletedOperation()
	{
		super("asnBinaryTransferDownloadCompleted", new AsnBinaryTransferDownloadCompletedArgument(), AsnBinaryTransferDownloadCompletedResult.class);
	}
}
