/*
 * Declares the asnGetBinaryTransferSettings operation, pairing its empty argument with the
 * binary-transfer-settings result class.
 */
package com.evvenex.asn;

public class AsnGetBinaryTransferSettingsOperation extends AbstractAsnOperation<AsnGetBinaryTransferSettingsArgument, AsnGetBinaryTransferSettingsResult, AsnRequestError>
{
	public AsnGetBinaryTransferSettingsOperation()
	{
		super("asnGetBinaryTransferSettings", new AsnGetBinaryTransferSettingsArgument(), AsnGetBinaryTransferSettingsResult.class);
	}
}
