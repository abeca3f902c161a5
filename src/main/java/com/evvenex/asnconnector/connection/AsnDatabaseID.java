package com.evvenex.asnconnector.connection;

import javax.annotation.Nonnull;

/** The databases a contact can come from. */
public enum AsnDatabaseID
{
	CTI_SERVER("DB11"),
	FEDERATION("DB23");

	@Nonnull
	private final String value;

	AsnDatabaseID(@Nonnull String value)
	{
		this.value = value;
	}

	@Nonnull
	public String getValue()
	{
		return value;
	}
}
