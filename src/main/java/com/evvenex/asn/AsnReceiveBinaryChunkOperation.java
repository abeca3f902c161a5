/*
 * Declares the receive-binary-chunk operation with its name string, a fresh argument and
 * AsnReceiveBinaryChunkResult as the result class.
 */
package com.evvenex.asn;

public class AsnReceiveBinaryChunkOperation extends AbstractAsnOperation<AsnReceiveBinaryChunkArgument, AsnReceiveBinaryChunkResult, AsnRequestError>
{
	public AsnReceiveBinaryChunkOperation()
	{
		super("asnReceiveBinaryChunk", new AsnReceiveBinaryChunkArgument(), AsnReceiveBinaryChunkResult.class);
	}
}
