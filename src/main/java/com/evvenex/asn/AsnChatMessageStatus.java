package com.evvenex.asn;

public enum AsnChatMessageStatus
{
	EREAD(1),
	EDELETED(2);

	private final int value;

	AsnChatMessageStatus(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnChatMessageStatus fromValue(int value)
	{
		for (AsnChatMessageStatus item : values())
		{
			if (item.value == value)
			{
				return item;
			}
		}
		return null;
	}
}
