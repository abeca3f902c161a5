/*
 * Call direction enum: incoming is 0 and outgoing is 1; getValue returns the number and fromValue
 * maps it back.
 */
package com.evvenex.asn;

public enum AsnCallDirection implements AsnEnumValue
{
	EMTINCOMING(0),
	EMTOUTGOING(1);

	private final int value;

	AsnCallDirection(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnCallDirection fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
