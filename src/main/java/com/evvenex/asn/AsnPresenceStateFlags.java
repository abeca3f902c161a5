package com.evvenex.asn;

/** Flag bits of a presence state, above AsnPresenceStateMasks.EPRESENCESTATEMASK. */
public enum AsnPresenceStateFlags implements AsnEnumValue
{
	EIDLE(0x0100),
	EOFFLINE(0x0200),
	ECONFERENCING(0x0400),
	EMOBILEAVAILABLITY(0x0800);

	private final int value;

	AsnPresenceStateFlags(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnPresenceStateFlags fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
