/*
 * Operation named asnChatBinaryMessage, created with a new argument, its result class and
 * AsnRequestError errors.
 */
package com.evvenex.asn;

public class AsnChatBinaryMessageOperation extends AbstractAsnOperation<AsnChatBinaryMessageArgument, AsnChatBinaryMessageResult, AsnRequestError>
{
	public AsnChatBinaryMessageOperation()
	{
		super("asnChatBinaryMessage", new AsnChatBinaryMessageArgument(), AsnChatBinaryMessageResult.class);
	}
}
