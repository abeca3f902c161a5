package com.evvenex.asnconnector.util;

import java.util.ArrayList;

/** A list that drops its oldest entry when an add would exceed its maximum size. */
public class FixedList<T> extends ArrayList<T>
{
	private final int maxSize;

	public FixedList(int maxSize)
	{
		super(maxSize);
		this.maxSize = maxSize;
	}

	@Override
	public boolean add(T item)
	{
		if (size() >= maxSize)
		{
			remove(0);
		}
		return super.add(item);
	}
}
