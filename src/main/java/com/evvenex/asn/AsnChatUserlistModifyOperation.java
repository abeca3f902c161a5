/*
 * Operation named asnChatUserlistModify, pairing a new argument with its result class and
 * AsnRequestError errors.
 */
package com.evvenex.asn;

public class AsnChatUserlistModifyOperation extends AbstractAsnOperation<AsnChatUserlistModifyArgument, AsnChatUserlistModifyResult, AsnRequestError>
{
	public AsnChatUserlistModifyOperation()
	{
		super("asnChatUserlistModify", new AsnChatUserlistModifyArgument(), AsnChatUserlistModifyResult.class);
	}
}
