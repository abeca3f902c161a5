/*
 * Maps call statuses to wire numbers 0 to 2; fromValue scans the constants, so fromValue(2) gives
 * EHOLD and fromValue(3) gives null.
 */
package com.evvenex.asn;

public enum AsnCtiCallStatus implements AsnEnumValue
{
	EONHOOK(0),
	EALERTING(1),
	EHOLD(2);

	private final int value;

	AsnCtiCallStatus(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnCtiCallStatus fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
