/*
 * Maps each absent state to a fixed int from 0 to 4; fromValue(3), for example, yields
 * EABSENTSTATEDONOTDISTURB.
 */
package com.evvenex.asn;

public enum AsnAbsentStateEnum implements AsnEnumValue
{
	EABSENTSTATENOTABSENT(0),
	EABSENTSTATEOUTOFOFFICE(1),
	EABSENTSTATEBUSY(2),
	EABSENTSTATEDONOTDISTURB(3),
	EABSENTSTATENOTSET(4);

	/**
	 * The number used in place of the constant; it is distinct for each constant.
	 */
	private final int value;

	AsnAbsentStateEnum(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnAbsentStateEnum fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
