/*
 * Read-only result of asnAVMakeCall. callAndConnectionID is never null by default;
 * u8sCTIConnectionID may be.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAVMakeCallResult implements Serializable
{
	private AsnAVCallAndConnectionID callAndConnectionID = new AsnAVCallAndConnectionID();
	private String u8sCTIConnectionID;

	public AsnAVCallAndConnectionID getCallAndConnectionID() { return callAndConnectionID; }
	public String getU8sCTIConnectionID() { return u8sCTIConnectionID; }
}
