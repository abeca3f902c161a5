/*
 * Binds the operation name asnAppsRegisterPush to its argument type, its result type and
 * AsnRequestError as the error type.
 */
package com.evvenex.asn;

public class AsnAppsRegisterPushOperation extends AbstractAsnOperation<AsnAppsRegisterPushArgument, AsnAppsRegisterPushResult, AsnRequestError>
{
	public AsnAppsRegisterPushOperation()
	{
		super("asnAppsRegisterPush", new AsnAppsRegisterPushArgument(), AsnAppsRegisterPushResult.class);
	}
}
