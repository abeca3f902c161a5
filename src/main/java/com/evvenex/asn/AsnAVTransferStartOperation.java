/*
 * Names asnAVTransferStart, a request whose reply is parsed as the field-less
 * AsnAVTransferStartResult.
 */
package com.evvenex.asn;

public class AsnAVTransferStartOperation extends AbstractAsnOperation<AsnAVTransferArgument, AsnAVTransferStartResult, AsnRequestError>
{
	public AsnAVTransferStartOperation()
	{
		super("asnAVTransferStart", new AsnAVTransferArgument(), AsnAVTransferStartResult.class);
	}
}
