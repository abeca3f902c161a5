/*
 * Enum with one option, EATTACHONLYMINIMUM, mapped to the integer 1; getValue and fromValue
 * convert between the constant and the number.
 */
package com.evvenex.asn;

public enum AsnAttachToContactOptions implements AsnEnumValue
{
	EATTACHONLYMINIMUM(1);

	private final int value;

	AsnAttachToContactOptions(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnAttachToContactOptions fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
