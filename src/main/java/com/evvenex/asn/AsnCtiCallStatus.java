package com.evvenex.asn;

public enum AsnCtiCallStatus
{
	EONHOOK(0),
	EALERTING(1),
	EHOLD(2);

	private final int value;

	AsnCtiCallStatus(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnCtiCallStatus fromValue(int value)
	{
		for (AsnCtiCallStatus item : values())
		{
			if (item.value == value)
			{
				return item;
			}
		}
		return null;
	}
}
