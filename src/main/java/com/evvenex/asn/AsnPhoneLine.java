/*
 * Read-only phone line with a direction and an id; without setters, both start null.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnPhoneLine implements Serializable
{
	private AsnCallDirection direction;
	private String id;

	public AsnCallDirection getDirection() { return direction; }
	public String getId() { return id; }
}
