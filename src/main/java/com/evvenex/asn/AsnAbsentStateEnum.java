package com.evvenex.asn;

public enum AsnAbsentStateEnum
{
	EABSENTSTATENOTABSENT(0),
	EABSENTSTATEOUTOFOFFICE(1),
	EABSENTSTATEBUSY(2),
	EABSENTSTATEDONOTDISTURB(3),
	EABSENTSTATENOTSET(4);

	private final int value;

	AsnAbsentStateEnum(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnAbsentStateEnum fromValue(int value)
	{
		for (AsnAbsentStateEnum item : values())
		{
			if (item.value == value)
			{
				return item;
			}
		}
		return null;
	}
}
