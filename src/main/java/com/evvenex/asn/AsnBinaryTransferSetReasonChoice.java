/*
 * Holds a registration status that starts as a new empty instance rather than null; only a getter
 * exposes it.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnBinaryTransferSetReasonChoice implements Serializable
{
	private AsnBinaryTransferRegistrationStatus asnRegistrationStatus = new AsnBinaryTransferRegistrationStatus();

	public AsnBinaryTransferRegistrationStatus getAsnRegistrationStatus() { return asnRegistrationStatus; }
}
