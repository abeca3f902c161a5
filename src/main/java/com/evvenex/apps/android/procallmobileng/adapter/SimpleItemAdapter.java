/*
 * Always reports one row, and every position yields the first list element, or null when the list
 * is null or empty, as it is after the no-argument constructor.
 */
package com.evvenex.apps.android.procallmobileng.adapter;

import java.util.ArrayList;
import java.util.Collections;

import javax.annotation.Nullable;

/** One row that shows a single object (or a whole view). */
public abstract class SimpleItemAdapter<T> extends ListItemAdapter<T>
{
	public SimpleItemAdapter()
	{
		super();
	}

	public SimpleItemAdapter(@Nullable T item)
	{
		// Copied into an ArrayList so that the list stays mutable.
		super(new ArrayList<>(Collections.singletonList(item)));
	}

	@Nullable
	public T getItem()
	{
		return dataObject == null || dataObject.isEmpty() ? null : dataObject.get(0);
	}

	@Override
	public T getItem(int position)
	{
		return getItem();
	}

	@Override
	public int getCount()
	{
		return 1;
	}
}
