package com.evvenex.asn;

/** Rights levels in ascending order; ContactWrapper walks values() from the lowest. */
public enum AsnPresenceCommonRights implements AsnEnumValue
{
	EBLOCKED(0x0000),
	EPUBLIC(0x0001),
	ECOMPANY(0x0003),
	ETEAM(0x0007),
	EPERSONAL(0x000F);

	private final int value;

	AsnPresenceCommonRights(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnPresenceCommonRights fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
