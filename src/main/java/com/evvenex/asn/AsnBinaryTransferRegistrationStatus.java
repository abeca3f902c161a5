/*
 * Carries a transfer ID string, exposed through a getter only.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnBinaryTransferRegistrationStatus implements Serializable
{
	private String u8sTransferID;

	public String getU8sTransferID() { return u8sTransferID; }
}
