package com.evvenex.asnconnector.util;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ListUtils
{
	private ListUtils()
	{
	}

	/** The item at the index, or null when the index is outside the list. */
	@Nullable
	public static <T> T getItemAtIndex(@Nonnull List<T> list, int index)
	{
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}
}
