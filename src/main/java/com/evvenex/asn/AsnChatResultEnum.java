package com.evvenex.asn;

public enum AsnChatResultEnum
{
	INVALIDCROSSREFID(1);

	private final int value;

	AsnChatResultEnum(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnChatResultEnum fromValue(int value)
	{
		for (AsnChatResultEnum item : values())
		{
			if (item.value == value)
			{
				return item;
			}
		}
		return null;
	}
}
