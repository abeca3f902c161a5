/*
 * Maps line open states to wire numbers; fromValue scans the constants, so fromValue(1) gives
 * LINESTATUSOPEN and fromValue(2) gives null.
 */
package com.evvenex.asn;

public enum AsnCtiLineOpenStatus implements AsnEnumValue
{
	LINESTATUSCLOSED(0),
	LINESTATUSOPEN(1);

	private final int value;

	AsnCtiLineOpenStatus(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnCtiLineOpenStatus fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
