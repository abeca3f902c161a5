/*
 * Operation named asnChatGetConversationOverview, created with a new empty argument, its result
 * class and AsnRequestError as the error type.
 */
package com.evvenex.asn;

public class AsnChatGetConversationOverviewOperation extends AbstractAsnOperation<AsnChatGetConversationOverviewArgument, AsnChatGetConversationOverviewResult, AsnRequestError>
{
	public AsnChatGetConversationOverviewOperation()
	{
		super("asnChatGetConversationOverview", new AsnChatGetConversationOverviewArgument(), AsnChatGetConversationOverviewResult.class);
	}
}
