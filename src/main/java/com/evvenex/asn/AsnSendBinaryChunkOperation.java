/*
 * Declares the send-binary-chunk operation with its name string, a fresh argument and
 * AsnSendBinaryChunkResult.
 */
package com.evvenex.asn;

public class AsnSendBinaryChunkOperation extends AbstractAsnOperation<AsnSendBinaryChunkArgument, AsnSendBinaryChunkResult, AsnRequestError>
{
	public AsnSendBinaryChunkOperation()
	{
		super("asnSendBinaryChunk", new AsnSendBinaryChunkArgument(), AsnSendBinaryChunkResult.class);
	}
}
