/*
 * Single mask 0x00FF that keeps the low eight bits of a rights value; for example, 0x0107 & 0x00FF
 * gives 0x0007.
 */
package com.evvenex.asn;

public enum AsnPresenceRightsMasks implements AsnEnumValue
{
	EPATTERNFLAGSMASK(0x00FF);

	private final int value;

	AsnPresenceRightsMasks(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnPresenceRightsMasks fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
