/*
 * Declares the dynamic-rights-changed notification, passing Void.class, so it declares no result
 * payload.
 */
package com.evvenex.asn;

public class AsnSettingsDynamicRightsChangedOperation extends AbstractAsnOperation<AsnSettingsDynamicRightsChangedArgument, Void, AsnRequestError>
{
	public AsnSettingsDynamicRightsChangedOperation()
	{
		super("asnSettingsDynamicRightsChanged", new AsnSettingsDynamicRightsChangedArgument(), Void.class);
	}
}
