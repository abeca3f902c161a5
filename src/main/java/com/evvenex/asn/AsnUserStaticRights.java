/*
 * Static user rights as distinct bit flags 1, 2 and 4, so several can be ORed into one mask;
 * fromValue maps back a single flag's value.
 */
package com.evvenex.asn;

public enum AsnUserStaticRights implements AsnEnumValue
{
	EUSERRIGHTSSENDUSERUSER(0x0001),
	EUSERRIGHTSAVAUDIO(0x0002),
	EUSERRIGHTSAVVIDEO(0x0004);

	private final int value;

	AsnUserStaticRights(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnUserStaticRights fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
