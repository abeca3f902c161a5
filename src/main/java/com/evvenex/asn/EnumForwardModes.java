package com.evvenex.asn;

public enum EnumForwardModes implements AsnEnumValue
{
	EFORWARDMODEUNKNOWN(0);

	private final int value;

	EnumForwardModes(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static EnumForwardModes fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
