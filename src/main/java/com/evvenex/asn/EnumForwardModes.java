package com.evvenex.asn;

public enum EnumForwardModes
{
	EFORWARDMODEUNKNOWN(0);

	private final int value;

	EnumForwardModes(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static EnumForwardModes fromValue(int value)
	{
		for (EnumForwardModes item : values())
		{
			if (item.value == value)
			{
				return item;
			}
		}
		return null;
	}
}
