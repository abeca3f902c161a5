/*
 * Mask 0x00FF that strips the flag bits above a presence state's low byte; for example, 0x0203 &
 * 0x00FF gives 3, which is EABSENT.
 */
package com.evvenex.asn;

public enum AsnPresenceStateMasks implements AsnEnumValue
{
	EPRESENCESTATEMASK(0x00FF);

	private final int value;

	AsnPresenceStateMasks(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnPresenceStateMasks fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
