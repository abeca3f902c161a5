/*
 * User list change codes: ADDED is 1 and REMOVED is 2; getValue returns the number and fromValue
 * maps it back.
 */
package com.evvenex.asn;

public enum AsnChatUserlistModify implements AsnEnumValue
{
	ADDED(1),
	REMOVED(2);

	private final int value;

	AsnChatUserlistModify(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnChatUserlistModify fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
