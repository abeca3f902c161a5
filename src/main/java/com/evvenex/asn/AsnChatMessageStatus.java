/*
 * Message status codes: read is 1 and deleted is 2; getValue gives the number and fromValue maps
 * it back.
 */
package com.evvenex.asn;

public enum AsnChatMessageStatus implements AsnEnumValue
{
	EREAD(1),
	EDELETED(2);

	private final int value;

	AsnChatMessageStatus(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnChatMessageStatus fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
