package com.evvenex.asn;

/** An enum constant with the number that stands for it on the wire. */
public interface AsnEnumValue
{
	int getValue();

	/** The one of these constants that has this value, or null. */
	static <E extends AsnEnumValue> E find(E[] values, int value)
	{
		for (E item : values)
		{
			if (item.getValue() == value)
			{
				return item;
			}
		}
		return null;
	}
}
