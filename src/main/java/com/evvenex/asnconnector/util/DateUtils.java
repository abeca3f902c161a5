/*
 * Formats and normalizes dates for display: fixed-pattern formatters shared through a synchronized
 * SimpleDateFormat subclass, day labels relative to today, durations as clock text, and midnight
 * truncation in the default time zone.
 */
package com.evvenex.asnconnector.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;

public final class DateUtils
{
	public static final DateFormat MINUTE_HOUR_FORMATTER = new SharedDateFormat("HH:mm");
	private static final DateFormat DAY_MONTH_YEAR_FORMATTER = new SharedDateFormat("dd.MM.yyyy");
	public static final DateFormat DAY_MONTH_YEAR_TIME_FORMATTER = new SharedDateFormat("dd.MM.yyyy HH:mm");
	public static final DateFormat MILLISECOUND_SECOND_MINUTE_HOUR_FORMATTER = new SharedDateFormat("HH:mm:ss.SSS");

	private DateUtils()
	{
	}

	/** "IDS_TODAY" or "IDS_YESTERDAY" (keys to localize), else the date. */
	@Nonnull
	public static String prettyStringForDate(@Nonnull Date date)
	{
		// Both ends are truncated to midnight and the difference rounded, so a 23-hour day across
		// a clock change still counts as 1 (23 / 24 = 0.96, rounded to 1); a future date gives a
		// negative count and so the formatted date.
		long days = Math.round((dateRemoveTimeComponents(new Date()).getTime() - dateRemoveTimeComponents(date).getTime()) / (24 * 3600 * 1000.0));
		return days == 0 ? "IDS_TODAY" : days == 1 ? "IDS_YESTERDAY" : DAY_MONTH_YEAR_FORMATTER.format(date);
	}

	/** The elapsed time held by the date (milliseconds since the epoch) as [h:]mm:ss. */
	@Nonnull
	public static String prettyTime(@Nonnull Date interval)
	{
		long seconds = interval.getTime() / 1000;
		// Hours appear only from one hour on: 3725 s gives "1:02:05", 125 s gives "02:05".
		return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
	}

	@Nonnull
	public static Date dateRemoveTimeComponents(@Nonnull Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	@Nonnull
	public static String getFormattedDateTime(@Nonnull Date date)
	{
		return DAY_MONTH_YEAR_FORMATTER.format(date) + " " + MILLISECOUND_SECOND_MINUTE_HOUR_FORMATTER.format(date);
	}

	/** A date format that threads can share. */
	private static class SharedDateFormat extends SimpleDateFormat
	{
		SharedDateFormat(String pattern)
		{
			super(pattern);
		}

		/**
		 * DateFormat.format(Date) ends in this overload, so locking it keeps one shared instance's
		 * calendar from being used by two threads at once.
		 */
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition position)
		{
			return super.format(date, toAppendTo, position);
		}
	}
}
