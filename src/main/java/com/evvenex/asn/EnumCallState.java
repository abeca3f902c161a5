/*
 * Call states 0 to 4 as numbers; CTIManager.isActiveCall treats 0, 1 and 2 as ended or unknown, so
 * hold and alerting count as active.
 */
package com.evvenex.asn;

public enum EnumCallState implements AsnEnumValue
{
	ECALLSTATEUNKNOWN(0),
	ECALLSTATEDESTROYED(1),
	ECALLSTATEDISCONNECTED(2),
	ECALLSTATEHOLD(3),
	ECALLSTATEALERTING(4);

	private final int value;

	EnumCallState(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static EnumCallState fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
