/*
 * Operation named asnChatEvent, carrying an event batch and returning Void.
 */
package com.evvenex.asn;

public class AsnChatEventOperation extends AbstractAsnOperation<AsnChatEventArgument, Void, AsnRequestError>
{
	public AsnChatEventOperation()
	{
		super("asnChatEvent", new AsnChatEventArgument(), Void.class);
	}
}
