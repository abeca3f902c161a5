/*
 * Operation named asnChatForwardMessage, pairing a new forward argument with its result class and
 * AsnRequestError.
 */
package com.evvenex.asn;

public class AsnChatForwardMessageOperation extends AbstractAsnOperation<AsnChatForwardMessageArgument, AsnChatForwardMessageResult, AsnRequestError>
{
	public AsnChatForwardMessageOperation()
	{
		super("asnChatForwardMessage", new AsnChatForwardMessageArgument(), AsnChatForwardMessageResult.class);
	}
}
