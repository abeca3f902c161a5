package com.evvenex.asn;

/** Value equals ordinal: ContactWrapper indexes values() with the masked presence state. */
public enum AsnPresenceStateEnum implements AsnEnumValue
{
	EUNCONTROLLED(0),
	EAVAILABLE(1),
	EBUSY(2),
	EABSENT(3),
	EDONOTDISTURB(4);

	private final int value;

	AsnPresenceStateEnum(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnPresenceStateEnum fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
