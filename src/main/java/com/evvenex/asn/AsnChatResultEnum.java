package com.evvenex.asn;

public enum AsnChatResultEnum implements AsnEnumValue
{
	INVALIDCROSSREFID(1);

	private final int value;

	AsnChatResultEnum(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnChatResultEnum fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
