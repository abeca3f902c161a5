/*
 * Operation named asnBinaryTransferUploadCompleted, built with a new empty argument, its result
 * class and AsnRequestError as the error type.
 */
package com.evvenex.asn;

public class AsnBinaryTransferUploadCompletedOperation extends AbstractAsnOperation<AsnBinaryTransferUploadCompletedArgument, AsnBinaryTransferUploadCompletedResult, AsnRequestError>
{
	public AsnBinaryTransferUploadCompletedOperation()
	{
		super("asnBinaryTransferUploadCompleted", new AsnBinaryTransferUploadCompletedArgument(), AsnBinaryTransferUploadCompletedResult.class);
	}
}
