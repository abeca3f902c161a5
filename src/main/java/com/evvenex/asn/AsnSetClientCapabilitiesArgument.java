/*
 * Write-only argument carrying the client capabilities as one XML string.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnSetClientCapabilitiesArgument implements Serializable
{
	private String osXMLContent;

	public void setOsXMLContent(String osXMLContent) { this.osXMLContent = osXMLContent; }
}
