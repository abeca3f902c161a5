/*
 * Error codes for binary transfer requests, numbered 1 to 5 in declaration order; getValue gives
 * the number and fromValue maps it back.
 */
package com.evvenex.asn;

public enum AsnBinaryTransferRequestErrorEnum implements AsnEnumValue
{
	EXTENSIONNOTALLOWED(1),
	FILETOOBIG(2),
	UNKNOWNTRANSFERID(3),
	FILEDELETED(4),
	INVALIDMETADATA(5);

	private final int value;

	AsnBinaryTransferRequestErrorEnum(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnBinaryTransferRequestErrorEnum fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
