/*
 * Operation named asnChatGetEventsRange, built with a new range argument, its result class and
 * AsnRequestError.
 */
package com.evvenex.asn;

public class AsnChatGetEventsRangeOperation extends AbstractAsnOperation<AsnChatGetEventsRangeArgument, AsnChatGetEventsRangeResult, AsnRequestError>
{
	public AsnChatGetEventsRangeOperation()
	{
		super("asnChatGetEventsRange", new AsnChatGetEventsRangeArgument(), AsnChatGetEventsRangeResult.class);
	}
}
