package com.evvenex.apps.android.procallmobileng.decoration;

import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter;
import com.evvenex.asnconnector.util.DateUtils;

import java.util.Date;

import javax.annotation.Nonnull;

/** A section title for a day, worked out when shown: "today", "yesterday" or the date. */
public class DateStringDelegate implements SectionedListAdapter.StringDelegate
{
	@Nonnull
	private final Date date;

	public DateStringDelegate(@Nonnull Date date)
	{
		this.date = date;
	}

	@Override
	public String getString()
	{
		return DateUtils.prettyStringForDate(date);
	}
}
