package com.evvenex.asn;

public enum AsnAppsPushEncryption
{
	AES128(1);

	private final int value;

	AsnAppsPushEncryption(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnAppsPushEncryption fromValue(int value)
	{
		for (AsnAppsPushEncryption item : values())
		{
			if (item.value == value)
			{
				return item;
			}
		}
		return null;
	}
}
