/*
 * Single rights flag, EBLOCKED, with value 0x0000; compare for equality, because ANDing with zero
 * always yields zero.
 */
package com.evvenex.asn;

public enum AsnPresenceRightsFlags implements AsnEnumValue
{
	EBLOCKED(0x0000);

	private final int value;

	AsnPresenceRightsFlags(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnPresenceRightsFlags fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
