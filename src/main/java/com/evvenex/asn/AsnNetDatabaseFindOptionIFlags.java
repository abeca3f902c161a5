/*
 * Search option flags, each a distinct single bit, so they combine with bitwise OR. For example,
 * EONLYCTISERVERUSERS|EPHONEBOOKS gives 0x0011, a value that no single constant holds.
 */
package com.evvenex.asn;

public enum AsnNetDatabaseFindOptionIFlags implements AsnEnumValue
{
	EONLYCTISERVERUSERS(0x0001),
	EJPEGPHOTOHASH(0x0002),
	EONLYMETADIRECTORY(0x0004),
	EMANUALSEARCH(0x0008),
	EPHONEBOOKS(0x0010),
	EMULTIFIELDNAME(0x0020);

	private final int value;

	AsnNetDatabaseFindOptionIFlags(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }

	/** The constant with this value, or null. */
	public static AsnNetDatabaseFindOptionIFlags fromValue(int value) { return AsnEnumValue.find(values(), value); }
}
