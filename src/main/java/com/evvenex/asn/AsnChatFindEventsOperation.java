/*
 * Operation named asnChatFindEvents, built with a new search argument and its result class.
 */
package com.evvenex.asn;

public class AsnChatFindEventsOperation extends AbstractAsnOperation<AsnChatFindEventsArgument, AsnChatFindEventsResult, AsnRequestError>
{
	public AsnChatFindEventsOperation()
	{
		super("asnChatFindEvents", new AsnChatFindEventsArgument(), AsnChatFindEventsResult.class);
	}
}
