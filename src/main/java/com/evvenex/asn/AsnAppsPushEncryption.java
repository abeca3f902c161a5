package com.evvenex.asn;

public enum AsnAppsPushEncryption implements AsnEnumValue
{
	AES128(1);

	private final int value;

	AsnAppsPushEncryption(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnAppsPushEncryption fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
