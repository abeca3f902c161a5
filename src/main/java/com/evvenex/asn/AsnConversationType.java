/*
 * Maps conversation kinds to wire numbers; fromValue scans the constants, so fromValue(1) gives
 * MULTI_USER and fromValue(2) gives null.
 */
package com.evvenex.asn;

public enum AsnConversationType implements AsnEnumValue
{
	ONE_TO_ONE(0),
	MULTI_USER(1);

	private final int value;

	AsnConversationType(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnConversationType fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
