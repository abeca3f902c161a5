/*
 * Call features as one bit each, from 0x0001 to 0x0010, so a feature set is a mask; for example
 * 0x0009 means dial digits plus make call.
 */
package com.evvenex.asn;

public enum EnumCallFeatures implements AsnEnumValue
{
	ECFEATUREDIALDIGITS(0x0001),
	ECFEATUREREDIRECT(0x0002),
	ECFEATUREBLINDTRANSFER(0x0004),
	ECFEATUREMAKECALL(0x0008),
	ECFEATUREHANGUP(0x0010);

	private final int value;

	EnumCallFeatures(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static EnumCallFeatures fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
