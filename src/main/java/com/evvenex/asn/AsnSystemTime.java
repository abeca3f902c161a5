package com.evvenex.asn;

import java.io.Serializable;

/** A point in time as an ISO-8601 text; AsnDateUtil converts it. */
public class AsnSystemTime implements Serializable
{
	private String value;

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
