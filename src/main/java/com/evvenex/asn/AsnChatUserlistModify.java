package com.evvenex.asn;

public enum AsnChatUserlistModify
{
	ADDED(1),
	REMOVED(2);

	private final int value;

	AsnChatUserlistModify(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnChatUserlistModify fromValue(int value)
	{
		for (AsnChatUserlistModify item : values())
		{
			if (item.value == value)
			{
				return item;
			}
		}
		return null;
	}
}
