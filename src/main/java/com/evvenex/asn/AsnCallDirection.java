package com.evvenex.asn;

public enum AsnCallDirection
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
	public static AsnCallDirection fromValue(int value)
	{
		for (AsnCallDirection item : values())
		{
			if (item.value == value)
			{
				return item;
			}
		}
		return null;
	}
}
