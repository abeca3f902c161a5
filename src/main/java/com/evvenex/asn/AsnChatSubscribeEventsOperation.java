/*
 * Operation named asnChatSubscribeEvents, built with a new subscription argument, its result class
 * and AsnRequestError.
 */
package com.evvenex.asn;

public class AsnChatSubscribeEventsOperation extends AbstractAsnOperation<AsnChatSubscribeEventsArgument, AsnChatSubscribeEventsResult, AsnRequestError>
{
	public AsnChatSubscribeEventsOperation()
	{
		super("asnChatSubscribeEvents", new AsnChatSubscribeEventsArgument(), AsnChatSubscribeEventsResult.class);
	}
}
