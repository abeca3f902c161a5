package com.evvenex.asn;

public enum AsnPresenceRightsFlags
{
	EBLOCKED(0x0000);

	private final int value;

	AsnPresenceRightsFlags(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnPresenceRightsFlags fromValue(int value)
	{
		for (AsnPresenceRightsFlags item : values())
		{
			if (item.value == value)
			{
				return item;
			}
		}
		return null;
	}
}
