/*
 * Read-only time text that starts empty rather than null, with no setter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnUTCTime implements Serializable
{
	private String value = "";

	public String getValue() { return value; }
}
