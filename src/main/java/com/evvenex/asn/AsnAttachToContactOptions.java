package com.evvenex.asn;

public enum AsnAttachToContactOptions
{
	EATTACHONLYMINIMUM(1);

	private final int value;

	AsnAttachToContactOptions(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnAttachToContactOptions fromValue(int value)
	{
		for (AsnAttachToContactOptions item : values())
		{
			if (item.value == value)
			{
				return item;
			}
		}
		return null;
	}
}
