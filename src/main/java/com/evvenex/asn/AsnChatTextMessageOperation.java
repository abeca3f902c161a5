/*
 * Operation named asnChatTextMessage, built with a new text argument and its result class.
 */
package com.evvenex.asn;

public class AsnChatTextMessageOperation extends AbstractAsnOperation<AsnChatTextMessageArgument, AsnChatTextMessageResult, AsnRequestError>
{
	public AsnChatTextMessageOperation()
	{
		super("asnChatTextMessage", new AsnChatTextMessageArgument(), AsnChatTextMessageResult.class);
	}
}
