package com.evvenex.asn;

/** Value equals ordinal: JournalManager indexes values() with the journal's CallType. */
public enum AsnNetDatabaseJournalCallType implements AsnEnumValue
{
	EJOURNALCALLTYPEIM(0),
	EJOURNALCALLTYPEAUDIOVIDEOCHAT(1),
	EJOURNALCALLTYPEVIDEOCHAT(2),
	EJOURNALCALLTYPEAUDIOCHAT(3);

	private final int value;

	AsnNetDatabaseJournalCallType(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnNetDatabaseJournalCallType fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
