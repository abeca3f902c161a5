package com.evvenex.asnconnector.util;

import com.evvenex.asn.AsnSystemTime;
import com.evvenex.asn.AsnUTCTime;

import java.time.OffsetDateTime;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Converts the ISO-8601 times of the server; timeDeltaToServer is client time minus server time in ms. */
public final class AsnDateUtil
{
	public static long timeDeltaToServer = 0;

	private AsnDateUtil()
	{
	}

	@Nullable
	public static Date getDate(@Nullable AsnSystemTime time)
	{
		return time == null ? null : parse(time.getValue());
	}

	/** With toClientTime, the server's time is shifted to the clock of this device. */
	@Nullable
	public static Date getDate(@Nullable AsnUTCTime time, boolean toClientTime)
	{
		Date date = time == null ? null : parse(time.getValue());
		return date != null && toClientTime ? new Date(date.getTime() + timeDeltaToServer) : date;
	}

	@Nonnull
	public static AsnSystemTime getAsnSystemTime(@Nonnull Date date)
	{
		AsnSystemTime time = new AsnSystemTime();
		time.setValue(date.toInstant().toString());
		return time;
	}

	/** An ISO-8601 time stamp, e.g. for the end of an absent state. */
	@Nonnull
	public static AsnSystemTime getAsnSystemTimeAsTimeStampInIso8601(@Nonnull Date date)
	{
		return getAsnSystemTime(date);
	}

	/** The device's time as the server's clock shows it. */
	@Nonnull
	public static AsnSystemTime getAsnSystemTimeWithDelta(@Nonnull Date date)
	{
		return getAsnSystemTime(new Date(date.getTime() - timeDeltaToServer));
	}

	@Nullable
	private static Date parse(@Nullable String value)
	{
		return StringUtils.isNullOrEmpty(value) ? null : Date.from(OffsetDateTime.parse(value).toInstant());
	}
}
