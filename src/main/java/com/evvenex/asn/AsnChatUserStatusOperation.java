/*
 * Operation named asnChatUserStatus; its Void result type allows no result value but null.
 */
package com.evvenex.asn;

public class AsnChatUserStatusOperation extends AbstractAsnOperation<AsnChatUserStatusArgument, Void, AsnRequestError>
{
	public AsnChatUserStatusOperation()
	{
		super("asnChatUserStatus", new AsnChatUserStatusArgument(), Void.class);
	}
}
