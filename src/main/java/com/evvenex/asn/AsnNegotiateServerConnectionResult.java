/*
 * Read-only result of the connection negotiation, holding optional parameters and the server time
 * as an AsnSystemTime, with no setters.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnNegotiateServerConnectionResult implements Serializable
{
	private AsnOptionalParameters optionalParams;
	private AsnSystemTime stServerTime;

	public AsnOptionalParameters getOptionalParams() { return optionalParams; }
	public AsnSystemTime getStServerTime() { return stServerTime; }
}
