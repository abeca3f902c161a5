// Stand-in for ChatKit's date utilities (com.stfalcon.chatkit): the header text of a day and the same-day test.
package com.stfalcon.chatkit.utils;

import java.util.Calendar;
import java.util.Date;

public final class DateFormatter
{
	public interface Formatter
	{
		String format(Date date);
	}

	private DateFormatter()
	{
	}

	public static boolean isSameDay(Date first, Date second)
	{
		Calendar a = Calendar.getInstance();
		Calendar b = Calendar.getInstance();
		a.setTime(first);
		b.setTime(second);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
