package com.evvenex.asn;

/** Flag bits; ESUBSCRIBETOALL holds all the others. */
public enum AsnAppsRegisterPushTypeFlags implements AsnEnumValue
{
	ELOGOFF(0x0000),
	EAVCALLS(0x0001),
	ECHATMESSAGES(0x0002),
	EJOURNALEVENTS(0x0004),
	ESUBSCRIBETOALL(0x0007);

	private final int value;

	AsnAppsRegisterPushTypeFlags(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnAppsRegisterPushTypeFlags fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
