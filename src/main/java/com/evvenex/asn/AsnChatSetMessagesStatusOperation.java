/*
 * Operation named asnChatSetMessagesStatus, created with a new status argument, its result class
 * and AsnRequestError errors.
 */
package com.evvenex.asn;

public class AsnChatSetMessagesStatusOperation extends AbstractAsnOperation<AsnChatSetMessagesStatusArgument, AsnChatSetMessagesStatusResult, AsnRequestError>
{
	public AsnChatSetMessagesStatusOperation()
	{
		super("asnChatSetMessagesStatus", new AsnChatSetMessagesStatusArgument(), AsnChatSetMessagesStatusResult.class);
	}
}
