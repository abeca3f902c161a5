/*
 * Operation named asnChatGetConversations, pairing a new argument object with its result class and
 * AsnRequestError errors.
 */
package com.evvenex.asn;

public class AsnChatGetConversationsOperation extends AbstractAsnOperation<AsnChatGetConversationsArgument, AsnChatGetConversationsResult, AsnRequestError>
{
	public AsnChatGetConversationsOperation()
	{
		super("asnChatGetConversations", new AsnChatGetConversationsArgument(), AsnChatGetConversationsResult.class);
	}
}
