/*
 * Subscription flag bits. ECONTACTS and ESTRUCTURE are distinct bits, so both together give
 * 0x0003, which fromValue maps to no constant.
 */
package com.evvenex.asn;

public enum AsnSubscribeClientContentFlags implements AsnEnumValue
{
	ECONTACTS(0x0001),
	ESTRUCTURE(0x0002);

	private final int value;

	AsnSubscribeClientContentFlags(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnSubscribeClientContentFlags fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
