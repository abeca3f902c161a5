/*
 * Write-only argument for negotiating a server connection: a boxed client protocol version and
 * optional parameters, both null until their setters run.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnNegotiateServerConnectionArgument implements Serializable
{
	private Integer iClientProtocolVersion;
	private AsnOptionalParameters optionalParams;

	public void setIClientProtocolVersion(Integer iClientProtocolVersion) { this.iClientProtocolVersion = iClientProtocolVersion; }
	public void setOptionalParams(AsnOptionalParameters optionalParams) { this.optionalParams = optionalParams; }
}
